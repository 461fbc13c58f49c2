/*
 * A Swing panel where a user writes a poll question with up to five answers, keeps polls in a
 * "polling" preferences node, and picks earlier polls from a combo box. The constructor builds and
 * lays out the widgets, then registers this panel as the document listener of the question area
 * and each answer field, so every edit re-runs updateButtons. loadRecentPolls fills the combo box
 * with a "New Poll" placeholder, then stored polls newest first. savePoll encodes the fields into
 * a shared byte buffer, stores the written bytes under a seconds timestamp key, moves the entry to
 * the top of the list and shows it again through showPoll.
 */
package melmerix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

//-----------------------------------------------------------
//    PollPanel.java
//
//    Panel for entering, saving and starting a poll (survey).
//
//-----------------------------------------------------------

public final class PollPanel extends JPanel implements DocumentListener {

    /**
     * Sized as 2 + 6 * 767 = 4604 bytes, the same expression PollDialog.onItem uses for its own
     * buffer.
     */
    private byte[] pollBytes = new byte[2 + 6 * (2 + 3 * 255)];
    /**
     * pollBuffer shares pollBytes, so whatever savePoll writes through the buffer is read back
     * from the array. It holds six texts of up to 255 characters in UTF-8. The buffer is reused for
     * every save by rewinding it.
     */
    private ByteBuffer pollBuffer = ByteBuffer.wrap(pollBytes);
    /**
     * Each key in this node is a decimal timestamp string and each value is one encoded poll;
     * loadRecentPolls depends on every key parsing as a long.
     */
    private Preferences prefs = melmeRix.prefs.node("polling");
    /**
     * One handler instance is shared by the six text components registered below.
     */
    private FocusAdapter focusHandler = new FocusHandler(this);

    SelectionListener owner;

//-----------------------------------------------------------
//    PollPanel constructor.
//-----------------------------------------------------------

    public PollPanel(SelectionListener owner) {
        this.owner = owner;
        PollPanel self = this;
        // Every component is created before any is configured, because the layout groups further
        // down refer to all of them at once.
        checkPanel = new JPanel();
        self.selectOneCheckBox = new JCheckBox();
        self.popupCheckBox = new JCheckBox();
        self.northPanel = new JPanel();
        self.answersPanel = new JPanel();
        self.recentPollsLabel = new JLabel();
        self.pollList = new JComboBox();
        self.questionLabel = new JLabel();
        self.questionScroll = new JScrollPane();
        self.questionArea = new JTextArea();
        self.answersLabel = new JLabel();
        self.answerField1 = new JTextField();
        self.answerField2 = new JTextField();
        self.answerField3 = new JTextField();
        self.answerField4 = new JTextField();
        self.answerField5 = new JTextField();
        self.buttonPanel = new JPanel();
        self.beginButton = new JButton();
        self.saveButton = new JButton();
        self.cancelButton = new JButton();
        self.checkPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        self.selectOneCheckBox.setSelected(true);
        self.selectOneCheckBox.setText("Select One");
        self.selectOneCheckBox.setToolTipText("Select one answer from the choices.  If unchecked, multiple answers may be selected.");
        self.selectOneCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        self.selectOneCheckBox.setEnabled(false);
        self.selectOneCheckBox.setMargin(new Insets(0, 0, 0, 0));
        self.checkPanel.add(self.selectOneCheckBox);
        self.popupCheckBox.setText("Popup");
        self.popupCheckBox.setToolTipText("Show poll as a popup window.  If unchecked, poll appears in main content area.");
        self.popupCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        self.popupCheckBox.setEnabled(false);
        self.popupCheckBox.setMargin(new Insets(0, 0, 0, 0));
        self.checkPanel.add(self.popupCheckBox);
        self.setLayout(new BorderLayout());
        // The north panel holds no components; its groups only give it a preferred width of 353
        // and a height of 0.
        GroupLayout gl_northPanel = new GroupLayout(self.northPanel);
		self.northPanel.setLayout(gl_northPanel);
		gl_northPanel.setHorizontalGroup(
			gl_northPanel.createParallelGroup(GroupLayout.LEADING)
				.add(0, 353, Short.MAX_VALUE)
		);
		gl_northPanel.setVerticalGroup(
			gl_northPanel.createParallelGroup(GroupLayout.LEADING)
				.add(0, 0, Short.MAX_VALUE)
		);
        self.add(self.northPanel, BorderLayout.NORTH);
        self.answersPanel.setMinimumSize(new Dimension(200, 200));
        self.recentPollsLabel.setText("Recent Polls:");
        self.pollList.addActionListener(new PollSelectListener(self));
        self.questionLabel.setLabelFor(self.questionArea);
        self.questionLabel.setText("Question:");
        self.questionArea.setColumns(20);
        self.questionArea.setLineWrap(true);
        self.questionArea.setRows(5);
        self.questionArea.setTabSize(0);
        self.questionArea.setWrapStyleWord(true);
        self.questionScroll.setViewportView(self.questionArea);
        self.answersLabel.setText("Answers:");
        GroupLayout gl_answersPanel = new GroupLayout(self.answersPanel);
		self.answersPanel.setLayout(gl_answersPanel);
		// The combo box, question scroll pane and answer fields share one column with a preferred
		// width of 333 that may grow without limit, between container gaps on both sides.
		gl_answersPanel.setHorizontalGroup(
			gl_answersPanel.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, gl_answersPanel.createSequentialGroup()
					.addContainerGap()
					.add(gl_answersPanel.createParallelGroup(GroupLayout.TRAILING)
						.add(GroupLayout.LEADING, self.pollList, 0, 333, Short.MAX_VALUE)
						.add(GroupLayout.LEADING, self.answersLabel)
						.add(GroupLayout.LEADING, self.questionLabel)
						.add(GroupLayout.LEADING, self.recentPollsLabel)
						.add(GroupLayout.LEADING, self.questionScroll, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
						.add(GroupLayout.LEADING, self.answerField1, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
						.add(GroupLayout.LEADING, self.answerField2, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
						.add(GroupLayout.LEADING, self.answerField3, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
						.add(GroupLayout.LEADING, self.answerField4, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
						.add(GroupLayout.LEADING, self.answerField5, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE))
					.addContainerGap())
		);
		// The combo box is fixed at 22 pixels and the question scroll pane at 32; the last
		// container gap may grow to Short.MAX_VALUE, so it takes up any extra height below the
		// fifth answer.
		gl_answersPanel.setVerticalGroup(
			gl_answersPanel.createParallelGroup(GroupLayout.LEADING)
				.add(gl_answersPanel.createSequentialGroup()
					.addContainerGap()
					.add(self.recentPollsLabel)
					.add(7, 7, 7)
					.add(self.pollList, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.questionLabel)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.questionScroll, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.answersLabel)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.answerField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.answerField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.answerField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.answerField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(self.answerField5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
        self.add(self.answersPanel, BorderLayout.CENTER);
        self.beginButton.setText("Begin Poll");
        self.beginButton.addActionListener(new BeginPollListener(self));
        self.buttonPanel.add(self.beginButton);
        self.saveButton.setText("Save Poll");
        self.saveButton.addActionListener(new SavePollListener(self));
        self.buttonPanel.add(self.saveButton);
        self.cancelButton.setText("Cancel");
        self.cancelButton.addActionListener(new CancelPollListener(self));
        self.buttonPanel.add(self.cancelButton);
        self.add(self.buttonPanel, BorderLayout.SOUTH);

// Remove tab behavior from the question text area, to allow moving around, and make
// all text fields handle focus and document events.
        questionArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        // Passing null makes the area inherit its parent's traversal keys in both directions, so
        // Tab and Shift+Tab move focus rather than being typed into the text.
        questionArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        JTextComponent[] components = {questionArea, answerField1, answerField2, answerField3,
                                       answerField4, answerField5};
        // Each field gets the shared focus handler and this panel as its document listener, so
        // inserts, removals and attribute changes all re-check the buttons.
        for (int i = 0; i < components.length; i++) {
            components[i].addFocusListener(focusHandler);
            components[i].getDocument().addDocumentListener(this);
        }
        loadRecentPolls();
        // Runs after loading, so both buttons start in the state that the current field contents
        // call for.
        updateButtons();
    }

//-----------------------------------------------------------
//    isFilled: Tell whether a text field contains text. The text comparison
//    ignores leading and trailing white space. Returns true if the field contains
//    any character, false if not.
//
//        field  The text field to check.
//-----------------------------------------------------------

    private static boolean isFilled(JTextComponent field) {
        // Whitespace-only text counts as empty; a field holding "   " trims to length 0 and
        // returns false.
        if (field.getText().trim().length() > 0) {
            return true;
        }
        return false;
    }

//-----------------------------------------------------------
//    updateButtons: Enable or disable the Begin Poll and Save Poll buttons based on
//    the field contents.
//-----------------------------------------------------------

    private void updateButtons() {
        // Both buttons follow one rule: a non-blank question plus at least two non-blank answers
        // in any of the five fields.
        boolean questionFilled = isFilled(questionArea);
        PollPanel self = this;
        boolean enough = false;
        int count = 0;
        JTextComponent[] components = {self.answerField1, self.answerField2, self.answerField3,
                                       self.answerField4, self.answerField5};
        for (int i = 0; i < components.length; i++) {
            if (isFilled(components[i])) {
                // The loop stops at the second filled answer; answers in fields 2 and 5 alone are
                // enough, because position does not matter.
                if (++count >= 2) {
                    enough = true;
                    break;
                }
            }
        }
        saveButton.setEnabled(questionFilled && enough);
        beginButton.setEnabled(questionFilled && enough);
    }

//-----------------------------------------------------------
//    showPoll: Show a set of poll data in the text fields.
//
//        poll  The list of strings to display.
//-----------------------------------------------------------

    final void showPoll(NameList poll) {
        JTextComponent[] components = {questionArea, answerField1, answerField2, answerField3,
                                       answerField4, answerField5};
        Math.min(components.length, poll.names.length);
        int start = 0;
        // Only an entry with a positive timestamp has its names copied; loadRecentPolls and
        // savePoll both set that timestamp. Names fill the components in order, so names holds at
        // most six entries, as savePoll builds it.
        if (poll.timestamp > 0) { // Saved poll - copy its question and answers.
            for (start = 0; start < poll.names.length; start++) {
                components[start].setText(poll.names[start]);
            }
        }
        // Every field from start onward is cleared. A saved poll with a question and two answers
        // fills the question and answers 1 and 2 and empties answers 3 to 5; for any other entry
        // all six fields are cleared.
        for (int i = start; i < components.length; i++) {
            components[i].setText(null);
        }
    }

//-----------------------------------------------------------
//    loadRecentPolls: Load the 20 most recent previous polls from the preferences.
//-----------------------------------------------------------

    private void loadRecentPolls() {
        // Index 0 always holds this placeholder, and savePoll treats a selection at index 0 as a
        // new poll.
        NameList newPoll = new NameList(1); // First item, for entering a new poll.
        newPoll.names[0] = "New Poll";
        pollList.addItem(newPoll);

        try {
            String[] keys = prefs.keys();
            long[] times = new long[keys.length]; // Timestamps in descending order.
            for (int i = 0; i < times.length; i++) {
                // Subtracting from Long.MAX_VALUE turns an ascending sort into newest-first order.
                // Keys "100" and "200" become MAX-100 and MAX-200, sort as MAX-200 then MAX-100,
                // and map back to 200 then 100.
                times[i] = Long.MAX_VALUE - Long.valueOf(keys[i]).longValue();
            }
            Arrays.sort(times);

            for (int i = 0; i < times.length; i++) {
                times[i] = Long.MAX_VALUE - times[i];
                String key = String.valueOf(times[i]);
                byte[] bytes = prefs.getByteArray(key, null);
                // Only the 20 newest entries with readable bytes are listed; older keys, and keys
                // that have no byte array, are removed from the node.
                if (bytes != null && i < 20) {
                    NameList poll = NameList.parse(bytes, 0, bytes.length);
                    poll.timestamp = times[i];
                    pollList.addItem(poll);
                } else {
                    prefs.remove(key);
                }
            }
        } catch (Throwable e) {
            // A key that is not a number, or any other failure, stops the load; entries already
            // added stay in the combo box.
            e.printStackTrace();
        }
    }

//-----------------------------------------------------------
//    savePoll: Save a set of poll data in the preferences.
//
//        questionArea       The current poll question.
//        answerField1-5     The current poll answers.
//-----------------------------------------------------------

    final void savePoll() {
        PollPanel self = this;
        JTextComponent[] components = {self.questionArea, self.answerField1, self.answerField2,
                                       self.answerField3, self.answerField4, self.answerField5};
        String[] names = new String[components.length];
        int count = 0;
        for (int i = 0; i < components.length; i++) {
            // Each text is trimmed, cut to at most 255 characters and trimmed again, so no text
            // exceeds what the pollBytes size allows for.
            names[i] = components[i].getText().trim();
            if (names[i].length() > 255) {
                names[i] = names[i].substring(0, 255).trim();
            }
            if (names[i].length() > 0) {
                count++;
            }
        }
        // Blank fields are dropped and the rest are packed in order. A question with answers in
        // fields 2 and 5 becomes three names, and showPoll later puts them back into the question
        // area and answers 1 and 2.
        NameList poll = new NameList(count);
        int j = 0;
        for (int i = 0; i < components.length; i++) {
            if (names[i].length() > 0) {
                poll.names[j++] = names[i];
            }
        }
        NameList entry = poll;
        int index = pollList.getSelectedIndex();
        // Index 0 (the placeholder) or -1 (no selection) saves a new poll; for a saved poll, its
        // timestamp is carried over so its old preference key can be removed, and its list item is
        // dropped to be re-added at the top.
        if (index > 0) { // Overwrite previous poll.
            entry.timestamp = ((NameList) pollList.getSelectedItem()).timestamp;
            pollList.removeItemAt(index);
        }
        poll = entry;

        PollPanel panel = this;
        try {
            if (poll.timestamp > 0) {
                panel.prefs.remove(String.valueOf(poll.timestamp));
            }
            poll.timestamp = System.currentTimeMillis() / 1000;
            String key = String.valueOf(poll.timestamp);
            // Rewinding starts each save at position 0; without it, a later save would append
            // after the previous data in the same fixed array and could run past its end.
            panel.pollBuffer.rewind();
            poll.write(panel.pollBuffer, false);
            // Only the written prefix is stored, not the whole array.
            byte[] bytes = new byte[panel.pollBuffer.position()];
            System.arraycopy(panel.pollBytes, 0, bytes, 0, bytes.length);
            panel.prefs.putByteArray(key, bytes);
        } catch (Throwable e2) {
            // If storing fails, the entry is still put into the list below with its new timestamp.
            e2.printStackTrace();
        }
        // Position 1, just under the placeholder, keeps the newest-first order that
        // loadRecentPolls uses.
        pollList.insertItemAt(entry, 1);
        pollList.setSelectedIndex(1); // Subsequent saves will overwrite data.
        // Showing the saved entry rewrites the fields from the packed names, so blank answer
        // fields between filled ones close up.
        showPoll(entry);
    }

//-----------------------------------------------------------
//    DocumentListener methods coded to process text field change events.
//-----------------------------------------------------------

    public final void insertUpdate(DocumentEvent e) { updateButtons(); }
    public final void removeUpdate(DocumentEvent e) { updateButtons(); }
    public final void changedUpdate(DocumentEvent e) { updateButtons(); }

    /**
     * Not private, because PollDialog reads it to make it the root pane's default button.
     */
    protected JButton beginButton;
    private JButton cancelButton;
    private JButton saveButton;
    private JCheckBox popupCheckBox;
    private JCheckBox selectOneCheckBox;
    JComboBox pollList;
    private JLabel recentPollsLabel;
    private JLabel answersLabel;
    private JLabel questionLabel;
    private JPanel answersPanel;
    private JPanel northPanel;
    private JPanel checkPanel;
    private JPanel buttonPanel;
    private JScrollPane questionScroll;
    /**
     * The question area and answers 1 to 5, in that order, form the component array used by the
     * constructor, showPoll and savePoll; savePoll stores names in this order and showPoll fills
     * them back the same way.
     */
    private JTextArea questionArea;
    private JTextField answerField1;
    private JTextField answerField2;
    private JTextField answerField3;
    private JTextField answerField4;
    private JTextField answerField5;
}
