/*
 * Implements a Swing panel around a JTextPane in a scroll pane that serves either as a read-only
 * conversation log, filled by appendMessage and appendComponent, or, after enableInput, as an
 * editable input box whose text sendText hands to the ChatPanel given by setSendListener. Emoticon
 * names in the text are replaced by single placeholder characters styled with the emoticon's
 * attributes, and getTextWithEmoticons turns them back into names for sending and saving. A
 * ControlEventRouter built in the constructor is registered on the menu items, scroll pane and
 * text pane, and the static on* methods take the panel and an event in the shape of those
 * callbacks. Attribute sets, the line buffer, the time formatter and the clipboard are static, so
 * every panel shares them and a colour or bold flag set by one call carries over to the next.
 * Every insert into the document runs between scrollHelper.suspendScroll and resumeScroll.
 */
package melmerix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.SoftBevelBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.ViewFactory;

/**
 * Implements an individual chat panel as a tab inside ChatPanel.
 * 
 */

public final class ConversationPanel extends JPanel
    {

    /**
     * Builds the shared paragraph attribute sets once: RTL lines get right alignment and a
     * right-to-left run direction. LTR lines get an empty set, which adds nothing under
     * setParagraphAttributes with replace false.
     */
    static
	{
	// The single character 0xFFFC; replaceEmoticons inserts it with an emoticon style, and
	// getTextWithEmoticons tests for the same code before reading the "emoticon" attribute back.
	placeholderChar = String.valueOf ((char) 0xFFFC);
	final SimpleAttributeSet operand = new SimpleAttributeSet();
	operand.addAttribute (StyleConstants.Alignment, Integer.valueOf (StyleConstants.ALIGN_RIGHT));
	operand.addAttribute (TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
	rtlAttributes = operand;
	ltrAttributes = new SimpleAttributeSet();
	}

    /**
     * Constructor with emoticon set.
     */

    public ConversationPanel (final EmoticonLoader emoticonSet)
	{
	// this() builds all the components first. Through the no-argument constructor emoticonSet
	// stays null, and replaceEmoticons then does nothing.
	this();	
	this.emoticonSet = emoticonSet;
    	}

    /**
     * Sets the font of the text pane.
     */

    final void setTextFont (final Font font)
	{
	this.textPane.setFont (font);
	}

    /**
     * Sets the chat panel that receives sent text and close requests.
     */

    final void setSendListener (final ChatPanel listener)
	{
	this.sendListener = listener;
	}

    /**
     * Prevents the panel from being closed; the argument is ignored.
     */

    final void setClearable (@SuppressWarnings (value={"unused"}) final boolean mode)
	{
	// The field becomes false whatever is passed, so showPopupMenu hides Close and resetInput no
	// longer removes the tab.
	this.clearable = false;
	}

    /**
     * Enables or disables the text pane.
     */

    public final void setTextEnabled (final boolean mode)
	{
	this.textPane.setEnabled (mode);
	}

    /**
     * Puts the panel into input mode: the text pane becomes editable,
     * Enter sends the text and Tab moves the focus.  The argument is ignored.
     */

    public final void enableInput (final boolean mode)
	{

	final Action sendAction;
	final Action focusForwardAction;
	final Action focusBackwardAction;
	final Action insertBreakAction;

	final ActionMap actionMap;
	final InputMap inputMap;

	// inputMode is set to true by this condition, so the body and the inner test run on every call
	// whatever the argument is.
	if (this.inputMode = true) 
	    {
	    textPane.setEditable (true);
	    if (inputMode)
		{
		((AbstractDocument) this.document).setDocumentFilter (new LengthLimitFilter (512));
		focusForwardAction = new FocusForwardAction (this, "Move Focus Forwards");
		focusBackwardAction = new FocusBackwardAction (this, "Move Focus Backwards");
		sendAction = new SendTextAction (this, "Send Text");
		insertBreakAction = new DefaultEditorKit.InsertBreakAction();

    		// Each action goes into the action map under its Action.NAME, and its keystrokes are
    		// bound in the input map below.
    		actionMap = this.textPane.getActionMap();
		inputMap = textPane.getInputMap();
	
		actionMap.put (focusForwardAction.getValue (Action.NAME), focusForwardAction);
		actionMap.put (focusBackwardAction.getValue (Action.NAME), focusBackwardAction);
		actionMap.put (sendAction.getValue (Action.NAME), sendAction);

		// Tab and Shift+Tab can be bound here only because the constructor cleared the pane's
		// focus traversal keys.
		inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_TAB, 0), focusForwardAction);
		inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), focusBackwardAction);
		inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0), sendAction);
		// Plain Enter sends, while Shift+Enter and Ctrl+Enter keep the ordinary line-break
		// insertion.
		inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), insertBreakAction);
		inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK), insertBreakAction);

		// A 10 ms one-shot timer. Each start gives at most one run of EmoticonTimerListener, and
		// coalescing merges queued fires.
		this.emoticonTimer = new Timer (10, new EmoticonTimerListener (this));
		this.emoticonTimer.setRepeats (false);
		this.emoticonTimer.setCoalesce (true);

		// The same localized string is the tooltip and the grey placeholder text shown until
		// clearPlaceholder runs.
		final String tipMessage = melmeRix.getString ("Type_here_Press_ENTER_to_send");
		this.textPane.setToolTipText (tipMessage);

		try
		    {
		    // currentAttributes is static, so the grey is put back to textColor right after the
		    // tip; otherwise the trailing space, later typing and the next appendMessage in any
		    // panel would stay grey.
		    currentAttributes.addAttribute (StyleConstants.ColorConstants.Foreground, Color.GRAY);
		    this.document.insertString (0, tipMessage, currentAttributes);
		    currentAttributes.addAttribute (StyleConstants.ColorConstants.Foreground, this.textColor);
		    this.document.insertString (this.document.getLength(), " ", currentAttributes);
		    }
		catch (final Throwable ignored)
		    {
		    }
		}
	    }
    	}

    /**
     * Returns true if the text pane has keyboard focus.
     */

    final boolean isTextFocused()
	{
	return this.textPane.isFocusOwner();
	}

    /**
     * Requests keyboard focus for the text pane.
     */
    
    final void requestTextFocus()
	{
	this.textPane.requestFocusInWindow();
	}

    /**
     * Inserts the emoticon text with the given index at the current
     * cursor position.
     */

    final void insertEmoticon (final int i)
	{
	// The placeholder is cleared first so the emoticon is not appended to the tip text. This needs
	// enableInput to have run (emoticonTimer) and a non-null emoticonSet.
	clearPlaceholder();
	// Inserts the emoticon's text name at the caret, replacing any selection; i must be a valid
	// index into emoticonSet.names. The one-shot timer then runs its listener 10 ms later.
	this.textPane.replaceSelection (this.emoticonSet.names[i]);
	this.emoticonTimer.start();
	this.textPane.grabFocus();
	}

    /**
     * Scans a JTextPane and replaces all of the emoticon language
     * strings inside with emoticon characters carrying the emoticon styles.
     * @param eset An <code>EmoticonLoader</code> instance containing
     * the names and styles of the emoticons.
     * @param tpane The <code>JTextPane</code> to search.
     * @param start The starting position within the document.
     * @param length The length of the range to search.
     */
    
    public static void replaceEmoticons (final EmoticonLoader eset,
					 final JTextPane tpane, 
					 final int start, 
					 final int length)
	{
	StringBuffer buffer;
	String emoticon;
	int emoticonSize;
	int index;
	int position;
	final int emoticonCount;
	final String input;

	// Does nothing when there is no set or it is not loaded yet, so the text stays as typed.
	if (eset != null && eset.loaded)
	    {
	    // Caps the scan at about 15 ms. Once that passes, the remaining matches and emoticons stay
	    // as plain text.
	    final long endTime = System.currentTimeMillis() + 15;
	    final StyledDocument document;
	    document = tpane.getStyledDocument();
	    // Reads [start, start + length) clamped to the document end; on failure the text is empty
	    // and no loop runs.
	    input = getTextRange (tpane, start, length);
	    buffer = new StringBuffer (input);
	    emoticonCount = eset.count;
	    try
		{
		// Emoticons are tried in names order and every match of one is replaced before the next is
		// tried. So if ":-)" comes before ":-))", the longer name never matches, because its
		// prefix is already a placeholder.
		emoticonLoop:
		    for (index = 0; index < emoticonCount; ++index)
			{
			position = 0;
			emoticon = eset.names[index];
			emoticonSize = emoticon.length();
			// buffer mirrors the document range. Each match of emoticonSize characters becomes one
			// character in both, so offsets stay aligned, e.g. ":-)" at position 3 shifts later
			// text left by 2 in both.
			while (0 <= (position = buffer.indexOf (emoticon, position)))
			    {
			    if (System.currentTimeMillis() > endTime)
				{
				break emoticonLoop;
				}
			    // First print a space and then the emoticon
			    
			    buffer.replace (position, position + emoticonSize, ConversationPanel.placeholderChar);
			    // Removes the name, inserts an unstyled space, puts the styled placeholder after
			    // it and removes the space, leaving exactly one styled character at start +
			    // position.
			    document.remove (start + position, emoticonSize);
			    document.insertString (start + position, " ", null);
			    document.insertString (start + position + 1, ConversationPanel.placeholderChar, eset.styles[index]);
			    document.remove (start + position, 1); // remove the space
			    // Resumes the search just past the placeholder.
			    ++position;
			    }
			}
		}
	    catch (final Throwable ignore)
		{
		// The error is printed, the rest of the scan is dropped, and replacements already made
		// stay in the document.
		ignore.printStackTrace();
		}
	    }
	}

    /**
     * Returns a range within the document without throwing an exception.
     */

    private static String getTextRange (final JTextPane tpane, 
					final int start, 
					final int length)
	{
	String value;
	try
	    {
	    final Document document = tpane.getDocument();
	    // Clamps the length to what remains after start: start 10, length 50, document length 30
	    // gives 20 characters. Offsets that getText rejects make the result "".
	    value = tpane.getText (start, Math.min (length, document.getLength() - start));
	    }
	catch (final Throwable ignore)
	    {
	    value = "";
	    }
	return value;
	}

    
    /**
     * Scans a JTextPane and converts all of the emoticon characters
     * back into language strings which can be parsed again.  The
     * original document in the text pane is unchanged.
     * @param tpane The <code>JTextPane</code> to search.
     * @param start Not used; the text is read from the start of the document.
     * @param end The ending position within the document.
     * @return The converted text.
     */

    static String getTextWithEmoticons (final JTextPane tpane, final int start, final int end)
	{
	final StyledDocument doc;
	final StringBuffer buffer;
	final int length;
	final String input;
	int index, position;
	String lang;
	doc = tpane.getStyledDocument();
	// Always reads from offset 0 to end; the start argument is not used.
	input = getTextRange (tpane, 0, end);
	buffer = new StringBuffer (input);
	length = buffer.length();
	position = 0;
	index = 0;
	// index walks document offsets and position walks the growing buffer. For "a", placeholder,
	// "b" with name ":-)", index 1 expands to "a:-)b" and position moves to 3. After both
	// increments, index 2 and position 4 both point at "b".
	while (index < length)
	    {
	    // Only placeholders whose document element carries an "emoticon" attribute are expanded;
	    // others stay unchanged.
	    if (0xFFFC == buffer.charAt (position))
		{
		lang = (String) 
		    doc.getCharacterElement (index).getAttributes().getAttribute ("emoticon");
		if (lang != null)
		    {
		    buffer.replace (position, position + 1, lang);
		    position += lang.length() - 1;
		    }
		}
	    ++index;
	    ++position;
	    }
	return buffer.toString();
	}

    /**
     * Determines whether to display a popup menu for the text pane.
     * Requires that the mouse event be a 'popup trigger' on the host
     * platform, then sets the states of each item in the menu.
     */

    final void showPopupMenu (final MouseEvent event)
	{
	// Some platforms report the popup trigger on press and others on release, so onMousePressed
	// and onMouseReleased both call here.
	if (event.isPopupTrigger())
	    {
	    final int selectionStart, selectionEnd;
	    final boolean mode;
	    boolean clipboardItemState = true;
	    final int fontSize;
	    // An editable input pane shows Cut and Paste but not Save; a read-only log shows Save
	    // only. Close shows only while clearable.
	    mode = this.textPane.isEditable();
	    this.cutItem.setVisible (mode);
	    this.pasteItem.setVisible (mode);
	    this.saveItem.setVisible (!mode);
	    this.closeItem.setVisible (this.clearable);

	    selectionStart = this.textPane.getSelectionStart();
	    selectionEnd = this.textPane.getSelectionEnd();
	    // Copy and Cut need a non-empty selection.
	    this.copyItem.setEnabled (selectionEnd > selectionStart);
	    this.cutItem.setEnabled (selectionEnd > selectionStart);

	    // The flag is reused: first as "document not empty" for Select All, Clear and Save, then
	    // for the clipboard test.
	    clipboardItemState = 0 < this.document.getLength();
	    this.selectAllItem.setEnabled (clipboardItemState);
	    this.clearItem.setEnabled (clipboardItemState);
	    this.saveItem.setEnabled (clipboardItemState);

	    this.rtlItem.setSelected (isRightToLeft());

	    clipboardItemState = false;
	    try
		{
		// Paste is enabled only when the system clipboard holds a non-empty string; any exception
		// while reading leaves it disabled.
		if (clipboard.isDataFlavorAvailable (DataFlavor.stringFlavor))
		    {
		    clipboardItemState = 0 < ((String) clipboard.getData (DataFlavor.stringFlavor)).length();
		    }
		}
	    catch (final Throwable ignore)
		{
		}
	    this.pasteItem.setEnabled (clipboardItemState);

	    // Marks the size item matching the real font; any other size, e.g. 13, marks 12. The
	    // ButtonGroup clears the other items.
	    switch (fontSize = textPane.getFont().getSize())
		{
		case 10:
		    this.size10Item.setSelected (true);
		    break;

		case 12:
		    this.size12Item.setSelected (true);
		    break;

		case 14:
		    this.size14Item.setSelected (true);
		    break;

		case 16:
		    this.size16Item.setSelected (true);
		    break;

		case 18:
		    this.size18Item.setSelected (true);
		    break;

		default:
		    this.size12Item.setSelected (true);
		    break;
		}

	    this.contextMenu.show (event.getComponent(),
				   event.getX(),
				   event.getY());
	    }
	}

    /**
     * Returns the orientation of the text pane.
     */

    final boolean isRightToLeft()
	{
	return this.textPane.getComponentOrientation().equals (ComponentOrientation.RIGHT_TO_LEFT);
	}

    /**
     * Sets the primary orientation of the text pane.
     */

    final void setRightToLeft (final boolean mode)
	{
	// Keeps the menu check box in step with the orientation.
	this.textPane.setComponentOrientation ((mode)? (ComponentOrientation.RIGHT_TO_LEFT) : (ComponentOrientation.LEFT_TO_RIGHT));
	this.rtlItem.setSelected (mode);
	}
    
    /**
     * Clears the "Type here, press Enter to send" message from the input pane.
     */

    final void clearPlaceholder()
	{
	// The placeholder is cleared once per panel, and text is erased only in input mode. A
	// read-only panel just drops the flag on its first focus event.
	if (this.placeholderShowing)
	    {
	    this.placeholderShowing = false;
	    if (this.inputMode)
		{
		this.textPane.setText ("");
		}
	    }
	// Runs on every call, so the caret is hidden when focus is lost and shown when it is gained.
	this.textPane.getCaret().setVisible (this.textPane.hasFocus());
	}
    
    /**
     * Changes the text color of the whole document and of the text typed
     * afterwards, using the shared attribute set.
     */

    final void setTextColor (final Color color)
	{
	// The whole document is selected and recoloured, with bold off. The caret is then moved to the
	// end, which drops the selection, and the attributes are applied again. With no selection,
	// JTextPane puts them into the input attributes, so new typing uses the colour too.
	this.textColor = color;
	this.textPane.selectAll();
	currentAttributes.addAttribute (StyleConstants.ColorConstants.Foreground, this.textColor);
	currentAttributes.addAttribute (StyleConstants.FontConstants.Bold, Boolean.FALSE);
	this.textPane.setCharacterAttributes (currentAttributes, false);
	this.textPane.setCaretPosition (this.document.getLength());
	this.textPane.setCharacterAttributes (currentAttributes, false);
	this.textPane.setForeground (this.textColor);
	}

    /**
     * Sends the typed text to the chat panel and clears the input.
     */

    final void sendText()
	{
	final int length;
	String input;
	// An empty document sends nothing and closes nothing.
	if (0 == (length = this.document.getLength())) return;
	// Emoticon placeholders become their names again.
	input = getTextWithEmoticons (this.textPane, 0, length);
	if (null == input || 0 == input.length())
	    {
	    return;
	    }
	// Runs of CR and LF become one newline, e.g. "a\r\n\r\nb" becomes "a\nb", and trim drops
	// leading and trailing whitespace. sendListener must be set before this point.
	input = input.replaceAll ("[\r\n]+", "\n");
	sendListener.sendMessage (input.trim());
	// The document is non-empty here, so resetInput clears the text rather than closing the tab.
	resetInput();
	}

    /**
     * Clears the text, or closes the tab when the text is already empty.
     */

    final void resetInput()
	{
	// An empty document closes the tab only while clearable; otherwise the text is cleared.
	if (0 == this.document.getLength())
	    {
	    if (this.clearable) sendListener.removeTab (this);
	    }
	else
	    {
	    this.textPane.setText ("");
	    }
	}
    
    /**
     * This method appends a component at the end of the document.
     */

    public final void appendComponent (final MessagePanel dialog)
	{

	int length;

	// Scrolling is resumed below even when the insert fails, because the catch swallows the error.
	this.scrollHelper.suspendScroll();
	
	try
	    {
	    length = this.document.getLength();
	    // With document length L, two newlines go in at L and the caret moves to L + 1. The
	    // component is inserted at the caret, between the two newlines.
	    this.document.insertString (length, "\n\n", null);
	    this.textPane.setCaretPosition (++length);
	    this.textPane.insertComponent (dialog);
	    }
	catch (Throwable ignore)
	    {
	    }

	this.scrollHelper.resumeScroll();
	
	}
    
    /**
     * This method adds a new line of text to the conversation panel with the sender
     * and specified attributes.  When the document grows too long its first half
     * is removed.
     */

    public final void appendMessage (final String senderName,
				     final String message,
				     final boolean isPrivate,
				     final boolean isBold,
				     @SuppressWarnings (value={"unused"}) final boolean isPlainText,
				     final Color messageColor,
				     final boolean rightToLeftPrimary,
				     final boolean showTime,
				     final boolean emoticons)
	{

	int length;
	int startPosition;
	String lineText;
	String input;

	final StringBuffer buffer;
	final boolean rightToLeft;

	// The flag stays on the panel, and onKeyReleased reads it to decide whether to start
	// emoticonTimer.
	this.emoticonsEnabled = emoticons;
	input = message.replaceAll ("[\r\n]+", "\n");
	buffer = this.lineBuffer;

	// Bold and the optional colour go into the shared static set. A null colour keeps whatever
	// foreground any panel set last.
	currentAttributes.addAttribute (StyleConstants.FontConstants.Bold, new Boolean (isBold));
	
	if (null != messageColor)
	    {
	    currentAttributes.addAttribute (StyleConstants.ColorConstants.Foreground, messageColor);
	    }

	buffer.setLength (0);

	// firstLine is static and stays true, so every line starts with a newline.
	if (firstLine) buffer.append ('\n'); 

	// With showTime, sender "user1" and isPrivate, the prefix is "\n13:05:09 [user1 (private)] ",
	// 28 characters. "kk" gives hours 1 to 24. A null sender with isPrivate still adds "
	// (private)", without brackets.
	if (showTime)
	    {
	    buffer.append (this.timeFormatter.format (new Date())).append (' ');
	    }

	if (null != senderName) 
	    {
	    buffer.append ('[');
	    buffer.append (senderName);
	    }

	if (isPrivate)
	    {
	    buffer.append (' ');
	    buffer.append ("(private)");
	    }
	
	if (null != senderName) buffer.append ("] ");

	// startPosition here is the prefix length, later kept as senderLength so the emoticon scan
	// skips the time and sender.
	startPosition = buffer.length();
	buffer.append (input).append ('\n');

	lineText = buffer.toString();

	length = startPosition;
	rightToLeft = rightToLeftPrimary;
	input = lineText;

	final int senderLength = startPosition;
	this.scrollHelper.suspendScroll();
	try
	    {
	    // Once the document holds 20480 characters, its first half is removed before appending:
	    // 20500 removes 10250 and inserts at 10250. The cut can fall in the middle of a line.
	    if (CHAT_MAX_LENGTH <= (startPosition = this.document.getLength()))
		{
		length = startPosition / 2;
		this.document.remove (0, length);
		startPosition -= length;
		}
	    final int l = input.length();
	    this.document.insertString (startPosition, input, currentAttributes);
	    // Paragraph direction is set only for the inserted range, so each message keeps its own
	    // alignment.
	    this.document.setParagraphAttributes (startPosition, l, (rightToLeft? rtlAttributes : ltrAttributes), false);
	    if (this.emoticonsEnabled && l > senderLength)
	    	{
	    	// Scans only the message and its trailing newline: in the 28-character example with
	    	// message "hi", that is 3 characters at startPosition + 28.
	    	replaceEmoticons (this.emoticonSet, this.textPane, startPosition + senderLength, l - senderLength);
	    	}
	    }
	catch (final Throwable e)
	    {
	    e.printStackTrace();
	    }
	this.scrollHelper.resumeScroll();
	}

    /**
     * Turns emoticon replacement and the typing timer on or off.
     */

    final void setEmoticonsEnabled (final boolean enabled)
        {
        // appendMessage overwrites this flag with its emoticons argument on every call.
        this.emoticonsEnabled = enabled;
        }

    /**
     * Clears the text pane.
     */

    static void onClear (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	// Removes all text and embedded components; the placeholder is not shown again.
	panel.textPane.setText ("");
	}

    /**
     * Asks the chat panel to close this conversation.
     */

    static void onClose (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	// Needs sendListener to be set.
	panel.sendListener.removeTab (panel);
	}

    /**
     * Saves the conversation as a UTF-8 text file with CR/LF line ends.
     */

    static void onSave (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	final ExtensionFileFilter filter = new ExtensionFileFilter (".txt", "Text Files");
	final JFileChooser chooser = new JFileChooser (panel.lastDirectory);
	chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
	chooser.setMultiSelectionEnabled (false);
	chooser.setAcceptAllFileFilterUsed (false);
	chooser.addChoosableFileFilter (filter);
	File selectedFile;
	// Nothing happens on cancel or when a directory is chosen.
	if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog (panel)
	    && !(selectedFile = chooser.getSelectedFile()).isDirectory())
	    {
	    // Remembered per panel as the starting directory of the next chooser.
	    panel.lastDirectory = chooser.getCurrentDirectory();
	    // Appends ".txt" unless the name already ends with it in any case: "log" becomes
	    // "log.txt", "LOG.TXT" stays.
	    if (!selectedFile.getName().toLowerCase().endsWith (".txt"))
		{
		selectedFile = new File (selectedFile.getAbsolutePath() + ".txt");
		}
	    // Overwrites any existing file; try-with-resources closes the stream even when writing
	    // fails.
	    try (final FileOutputStream stream = new FileOutputStream (selectedFile, false))
		{
		// Reads all but the document's last character, expands emoticons to names, turns LF into
		// CR/LF and encodes as UTF-8. An empty document gives end -1, getTextRange returns "" and
		// the file is empty.
		stream.write (getTextWithEmoticons (panel.textPane, 0, panel.document.getLength() - 1).replace ("\n", "\r\n").getBytes ("UTF-8"));
		}
	    catch (final Throwable e)
		{
		e.printStackTrace();
		}
	    }
	}

    /**
     * The clipboard handlers delegate to JTextPane, which uses the system clipboard.
     */
    static void onCut (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.textPane.cut();
	}

    static void onCopy (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.textPane.copy();
	}

    static void onPaste (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.textPane.paste();
	}

    static void onSelectAll (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	// Selects the whole document.
	panel.textPane.select (0, panel.document.getLength());
	}

    /**
     * Applies the right-to-left menu choice; input panels remember it.
     */

    static void onRightToLeft (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	// Reads the check box after the click has toggled it.
	final boolean selected = panel.rtlItem.isSelected();
	panel.setRightToLeft (selected);
	if (panel.inputMode)
	    {
	    // Only an input pane stores its choice, under "rtlentry" in melmeRix.prefs.
	    melmeRix.prefs.putBoolean ("rtlentry", selected);
	    }
	}

    /**
     * The size handlers delegate to ChatPanel.setFontSize; showPopupMenu re-marks the radio item
     * from the real font size next time.
     */
    static void onSize10 (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.sendListener.setFontSize (10);
	}

    static void onSize12 (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.sendListener.setFontSize (12);
	}

    static void onSize14 (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.sendListener.setFontSize (14);
	}

    static void onSize16 (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.sendListener.setFontSize (16);
	}

    static void onSize18 (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ActionEvent event)
	{
	panel.sendListener.setFontSize (18);
	}

    /**
     * Marks the scroll helper for scrolling after the scroll pane was resized.
     */

    static void onResized (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final ComponentEvent event)
	{
	// Sets autoScroll and pendingScroll before resumeScroll, so the view is scrolled after the
	// scroll pane changes size.
	final ScrollHelper helper = panel.scrollHelper;
	helper.autoScroll = true;
	helper.pendingScroll = true;
	helper.resumeScroll();
	}

    /**
     * Focus gain and loss both call clearPlaceholder, which also updates caret visibility.
     */
    static void onFocusGained (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final FocusEvent event)
	{
	panel.clearPlaceholder();
	}

    static void onFocusLost (final ConversationPanel panel, @SuppressWarnings (value={"unused"}) final FocusEvent event)
	{
	panel.clearPlaceholder();
	}

    /**
     * Escape clears the input or closes the tab.
     */

    static void onKeyPressed (final ConversationPanel panel, final KeyEvent event)
	{
	// Escape clears non-empty input, or closes an empty tab while clearable.
	if (KeyEvent.VK_ESCAPE == event.getKeyCode())
	    {
	    panel.resetInput();
	    }
	}

    /**
     * Starts the send timer and the typing notification while text is typed.
     */

    static void onKeyReleased (final ConversationPanel panel, final KeyEvent event)
	{
	// Only typing in a non-empty input pane counts; Escape and Enter are left out because they
	// clear or send the text.
	if (panel.inputMode && KeyEvent.VK_ESCAPE != event.getKeyCode()
	    && KeyEvent.VK_ENTER != event.getKeyCode() && 0 != panel.document.getLength())
	    {
	    // emoticonTimer is null until enableInput runs, hence the check.
	    if (panel.emoticonTimer != null && panel.emoticonsEnabled)
		{
		panel.emoticonTimer.start();
		}
	    final ChatPanel chat = panel.sendListener;
	    // Typing is reported only while the recipient box index is 0 or -1 (nothing selected).
	    // blinkTimer restarts on each key, and blinking ensures setTyping(true) is sent once until
	    // that flag is cleared.
	    if (chat.recipientBox.getSelectedIndex() <= 0)
		{
		chat.blinkTimer.restart();
		if (!chat.blinking)
		    {
		    chat.blinking = true;
		    chat.messageSink.setTyping (chat.blinking);
		    }
		}
	    }
	}

    /**
     * Both mouse handlers call showPopupMenu, which checks the trigger itself.
     */
    static void onMousePressed (final ConversationPanel panel, final MouseEvent event)
	{
	panel.showPopupMenu (event);
	}

    static void onMouseReleased (final ConversationPanel panel, final MouseEvent event)
	{
	panel.showPopupMenu (event);
	}

    /**
     * Created in the field initializer, so it exists before the constructor body sets its
     * scrollBar.
     */
    ScrollHelper scrollHelper = new ScrollHelper (this);

    boolean clearable = true;
    boolean inputMode = false;
    boolean emoticonsEnabled = true;
    /**
     * Starts true for every panel, so the first focus event clears it.
     */
    boolean placeholderShowing = true;

    ChatPanel sendListener;

    File lastDirectory;

    EmoticonLoader emoticonSet;

    private Color textColor = Color.BLACK;

    Timer emoticonTimer;

    /**
     * One system clipboard reference, shared by all panels for the Paste check.
     */
    private static Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    private static String timeFormat = "kk:mm:ss";
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat (timeFormat);
    private static SimpleAttributeSet currentAttributes = new SimpleAttributeSet();
    private static SimpleAttributeSet logAttributes = new SimpleAttributeSet();
    /**
     * Shared by every appendMessage call and emptied with setLength(0) before each line.
     */
    private static StringBuffer lineBuffer = new StringBuffer (1024);
    /**
     * 20 * 1024 = 20480 characters.
     */
    private final static int CHAT_MAX_LENGTH = 20 * 1024;
    private static boolean firstLine = true;
    private static String placeholderChar;
    private static SimpleAttributeSet rtlAttributes;
    private static SimpleAttributeSet ltrAttributes;

    StyledDocument document;

    private JButton approveButton;
    private JButton muteButton;
    private JButton rejectButton;
    private ButtonGroup textSizeGroup;
    private JSeparator separator1;
    private JSeparator separator2;
    private JSeparator separator3;
    JCheckBoxMenuItem rtlItem;
    private JPopupMenu contextMenu;
    private JMenu textSizeMenu;
    JRadioButtonMenuItem size10Item;
    JRadioButtonMenuItem size12Item;
    JRadioButtonMenuItem size14Item;
    JRadioButtonMenuItem size16Item;
    JRadioButtonMenuItem size18Item;
    private JMenuItem cancelItem;
    JMenuItem clearItem;
    JMenuItem closeItem;
    JMenuItem copyItem;
    JMenuItem cutItem;
    JMenuItem pasteItem;
    JMenuItem selectAllItem;
    JMenuItem saveItem;

    public JScrollPane scrollPane;
    JTextPane textPane;

    public ConversationPanel()
	{

	this.contextMenu = new JPopupMenu();
	this.clearItem = new JMenuItem();
	this.closeItem = new JMenuItem();
	this.saveItem = new JMenuItem();
	this.separator1 = new JSeparator();
	this.cutItem = new JMenuItem();
	this.copyItem = new JMenuItem();
	this.pasteItem = new JMenuItem();
	this.selectAllItem = new JMenuItem();
	this.separator3 = new JSeparator();
	this.rtlItem = new JCheckBoxMenuItem();
	this.textSizeMenu = new JMenu();
	this.size10Item = new JRadioButtonMenuItem();
	this.size12Item = new JRadioButtonMenuItem();
	this.size14Item = new JRadioButtonMenuItem();
	this.size16Item = new JRadioButtonMenuItem();
	this.size18Item = new JRadioButtonMenuItem();
	this.separator2 = new JSeparator();
	this.cancelItem = new JMenuItem();
	this.approveButton = new JButton();
	this.rejectButton = new JButton();
	this.muteButton = new JButton();
	this.textSizeGroup = new ButtonGroup();
	this.scrollPane = new JScrollPane();
	this.textPane = new JTextPane();

	// One router is registered on all menu items, on the scroll pane for component events, and on
	// the text pane for mouse, focus and key events.
	final ControlEventRouter router = new ControlEventRouter (this);

	this.clearItem.setText (melmeRix.getString ("Clear_Text"));
	this.clearItem.addActionListener (router);
	this.contextMenu.add (this.clearItem);

	this.closeItem.setText (melmeRix.getString ("Close_Conversation"));
	this.closeItem.addActionListener (router);
	this.contextMenu.add (this.closeItem);

	this.saveItem.setText (melmeRix.getString ("Save_Conversation"));
	this.saveItem.addActionListener (router);
	this.contextMenu.add (this.saveItem);
	this.contextMenu.add (this.separator1);

	this.cutItem.setText (melmeRix.getString ("Cut"));
    	this.cutItem.addActionListener (router);
	this.contextMenu.add (this.cutItem);

	this.copyItem.setText (melmeRix.getString ("Copy"));
    	this.copyItem.addActionListener (router);
	this.contextMenu.add (this.copyItem);

	this.pasteItem.setText (melmeRix.getString ("Paste"));
    	this.pasteItem.addActionListener (router);
	this.contextMenu.add (this.pasteItem);

	this.selectAllItem.setText (melmeRix.getString ("Select_All"));
    	this.selectAllItem.addActionListener (router);
	this.contextMenu.add (this.selectAllItem);
	this.contextMenu.add (this.separator3);

	this.rtlItem.setText (melmeRix.getString ("Right_to_Left"));
    	this.rtlItem.addActionListener (router);
	this.contextMenu.add (this.rtlItem);

	this.textSizeMenu.setText (melmeRix.getString ("Text_Size"));

	this.textSizeGroup.add (this.size10Item);
	// The initial mark is replaced in showPopupMenu by the one matching the real font size.
	this.size10Item.setSelected (true);
	this.size10Item.setText ("10");
	this.size10Item.addActionListener (router);
	this.textSizeMenu.add (this.size10Item);

	this.textSizeGroup.add (this.size12Item);
	this.size12Item.setText ("12");
	this.size12Item.addActionListener (router);
	this.textSizeMenu.add (this.size12Item);

	this.textSizeGroup.add (this.size14Item);
	this.size14Item.setText ("14");
	this.size14Item.addActionListener (router);
	this.textSizeMenu.add (this.size14Item);

	this.textSizeGroup.add (this.size16Item);
	this.size16Item.setText ("16");
	this.size16Item.addActionListener (router);
	this.textSizeMenu.add (this.size16Item);

	this.textSizeGroup.add (this.size18Item);
	this.size18Item.setText ("18");
	this.size18Item.addActionListener (router);
	this.textSizeMenu.add (this.size18Item);

	this.contextMenu.add (this.textSizeMenu);
	this.contextMenu.add (this.separator2);

	this.cancelItem.setText (melmeRix.getString ("Cancel"));
	this.contextMenu.add (this.cancelItem);
	
        this.approveButton.setIcon (new ImageIcon (getClass().getResource ("/melmerix/images/ok.png")));
        this.approveButton.setToolTipText (melmeRix.getString ("Approve_message"));

        this.rejectButton.setIcon (new ImageIcon (getClass().getResource ("/melmerix/images/delete.png")));
        this.rejectButton.setToolTipText (melmeRix.getString ("Reject_message"));

        this.muteButton.setIcon (new ImageIcon (getClass().getResource ("/melmerix/images/no.png")));
        this.muteButton.setToolTipText (melmeRix.getString ("Mute_sender"));

	setBorder (new SoftBevelBorder (SoftBevelBorder.LOWERED));

	setFocusable (false);
	setLayout (new BorderLayout());
	
	this.scrollPane.setBorder (null);
	this.scrollPane.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	this.scrollPane.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	this.scrollPane.setFocusable (false);
	this.scrollPane.addComponentListener (router);

	this.textPane.setFont (new Font ("SansSerif", Font.PLAIN, 14));
	// A conversation is read only; enableInput makes the input pane editable.
	this.textPane.setEditable (false);
	// Limits the pane's maximum height to 100 while leaving its width unbounded.
	this.textPane.setMaximumSize (new Dimension (Integer.MAX_VALUE, 100));
	this.textPane.addMouseListener (router);
	this.textPane.addFocusListener (router);
	this.textPane.addKeyListener (router);

	this.scrollPane.setViewportView (this.textPane);
	add (this.scrollPane, BorderLayout.CENTER);
	// Gives the helper the vertical scroll bar it works with.
	this.scrollHelper.scrollBar = this.scrollPane.getVerticalScrollBar();

	if (melmeRix.isJava7)
	    {
	    final ViewFactory factory = this.textPane.getEditorKit().getViewFactory();
	    // The current view factory is passed to WrappedEditorKit before the kit is replaced.
	    this.textPane.setEditorKit (new WrappedEditorKit (this, factory));
	    }

	// Must come after setEditorKit, because setting a kit installs a new document; an earlier
	// reference would point at a document no longer shown.
	this.document = this.textPane.getStyledDocument();
	// Disconnect focus from tab, shift-tab

	this.textPane.setFocusTraversalKeys (KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
	this.textPane.setFocusTraversalKeys (KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}
    
    }
