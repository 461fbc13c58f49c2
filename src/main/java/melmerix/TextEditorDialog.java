/*
 * Modeless text-entry dialog placed over a region of an anchor component so that typed text
 * appears on top of the picture underneath. showAt sizes and places the dialog so its transparent
 * text pane covers the target rectangle. captureBackground copies the matching part of the source
 * image into a snapshot, which paintBackdrop draws behind the text. Font face, size, bold, italic
 * and underline are read from melmeRix.prefs, edited with the toolbar, and written back on every
 * change. Showing the dialog starts a 200 ms timer and hiding stops it, and any move or resize
 * recaptures the backdrop.
 */
package melmerix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class TextEditorDialog extends JDialog
  implements ActionListener, java.awt.event.ComponentListener, FocusListener
{
  private JComponent anchor;
  private Image snapshot;
  private JPanel contentPanel;
  /**
   * Screen position of the anchor, refreshed in showAt and captureBackground to convert between
   * screen and anchor coordinates.
   */
  private Point anchorLocation = new Point();
  private Timer refreshTimer;
  /**
   * Gaps between the dialog edges and the text pane, measured by showAt. They stay zero until the
   * first measurement.
   */
  private int insetLeft;
  private int insetTop;
  private int insetRight;
  private int insetBottom;
  /**
   * Area of the anchor, in anchor coordinates, that the text may cover, taken from showAt's target
   * argument.
   */
  private Rectangle clipBounds;
  private Rectangle targetBounds;
  private Rectangle textBounds = new Rectangle();
  /**
   * Position at which the snapshot is drawn inside the text pane. It is nonzero only when the pane
   * reaches left of or above the anchor's origin.
   */
  private Point imageOffset = new Point();
  /**
   * Part of the text pane's area, in anchor coordinates, that lies inside clipBounds. It is null
   * until the first capture.
   */
  public Rectangle captureBounds;
  public Font font;
  public SimpleAttributeSet attributes;
  public int colorIndex;
  private Color foreground;
  private Color backdropColor = new Color(128, 128, 128);
  private String fontFace;
  /**
   * Bit 1 means bold and bit 2 means italic, the same values as Font.BOLD and Font.ITALIC.
   */
  private int fontStyle;
  private int fontSize;
  private boolean underlined;
  public static SimpleAttributeSet plainAttributes = new SimpleAttributeSet();
  public static SimpleAttributeSet underlineAttributes;
  ImageSource source;
  public JTextPane textPane;
  private JToggleButton boldButton;
  private JToggleButton italicButton;
  private JToggleButton underlineButton;
  private JComboBox fontFaceBox;
  private JComboBox fontSizeBox;
  private JToolBar toolBar;

  public TextEditorDialog(Frame owner, ImageSource source)
  {
    super(owner, false);
    this.toolBar = new JToolBar();
    this.boldButton = new JToggleButton();
    this.italicButton = new JToggleButton();
    this.underlineButton = new JToggleButton();
    this.fontSizeBox = new JComboBox();
    this.fontFaceBox = new JComboBox();

    WindowHandler handler = new WindowHandler(this);

    setTitle("Text");
    addKeyListener(handler);
    addWindowListener(handler);

    this.toolBar.setFloatable(false);
    this.boldButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/bold.png")));
    this.boldButton.setToolTipText("Bold");
    this.toolBar.add(this.boldButton);
    this.italicButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/italic.png")));
    this.italicButton.setToolTipText("Italic");
    this.toolBar.add(this.italicButton);
    this.underlineButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/Underline16.gif")));
    this.underlineButton.setToolTipText("Underline");
    this.toolBar.add(this.underlineButton);
    this.fontSizeBox.setModel(new DefaultComboBoxModel(new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72" }));

    this.toolBar.add(this.fontSizeBox);
    this.fontFaceBox.setModel(new DefaultComboBoxModel(new String[] { "Arial", "Courier New", "Times New Roman" }));

    this.toolBar.add(this.fontFaceBox);
    getContentPane().add(this.toolBar, "North");
    pack();

    this.source = source;
    // Defaults are Arial, bold, 12 points and no underline.
    this.fontFace = melmeRix.prefs.get("fontface", "Arial");
    this.fontStyle = melmeRix.prefs.getInt("fontstyle", 1);
    this.fontSize = melmeRix.prefs.getInt("fontsize", 12);
    this.underlined = melmeRix.prefs.getBoolean("fontunderline", false);

    // setSelectedItem on these non-editable boxes ignores a stored value that is not in the list
    // and keeps the current item.
    this.fontFaceBox.setSelectedItem(this.fontFace);
    this.fontSizeBox.setSelectedItem(this.fontSize + "");

    if ((this.fontStyle & 0x1) != 0) {
      this.boldButton.setSelected(true);
    }
    if ((this.fontStyle & 0x2) != 0) {
      this.italicButton.setSelected(true);
    }
    if (this.underlined) {
      this.underlineButton.setSelected(true);
    }

    // Listeners are added only after the stored settings are restored, so restoring does not
    // trigger applyFormatting; it runs once below instead.
    this.fontFaceBox.addActionListener(this);
    this.fontSizeBox.addActionListener(this);
    this.boldButton.addActionListener(this);
    this.italicButton.addActionListener(this);
    this.underlineButton.addActionListener(this);

    this.contentPanel = new PaintPanel(this);
    getContentPane().add(this.contentPanel, "Center");
    this.contentPanel.setOpaque(true);
    this.contentPanel.setLayout(new java.awt.BorderLayout());

    this.textPane = new JTextPane();
    this.textPane.setMargin(new Insets(0, 0, 0, 0));
    this.textPane.setOpaque(false);
    this.contentPanel.add(this.textPane, "Center");
    this.textPane.addKeyListener(new ShortcutKeyAdapter(this));

    addComponentListener(this);

    applyFormatting();

    // The timer is not started here; componentShown starts it and componentHidden stops it.
    this.refreshTimer = new Timer(200, new BackdropTimerListener(this));
  }

  /**
   * Reads all four controls, saves them to prefs, and rebuilds the font and attributes, so one
   * handler serves every toolbar control.
   */
  private void applyFormatting() {
    this.fontFace = ((String)this.fontFaceBox.getSelectedItem());
    this.fontStyle = ((this.boldButton.isSelected() ? 1 : 0) | (this.italicButton.isSelected() ? 2 : 0));

    // Every size item is a numeric string, so parseInt succeeds.
    this.fontSize = Integer.parseInt((String)this.fontSizeBox.getSelectedItem());
    this.underlined = this.underlineButton.isSelected();

    melmeRix.prefs.put("fontface", this.fontFace);
    melmeRix.prefs.putInt("fontstyle", this.fontStyle);
    melmeRix.prefs.putInt("fontsize", this.fontSize);
    melmeRix.prefs.putBoolean("fontunderline", this.underlined);

    this.font = new Font(this.fontFace, this.fontStyle, AnnotationPanel.scaleUp(this.fontSize));
    this.attributes = (this.underlined ? underlineAttributes : plainAttributes);

    this.textPane.setFont(this.font);

    // The first call restyles the existing text. select(0, -1) is clamped to an empty selection at
    // 0, so the second call sets the input attributes for text typed afterwards. Passing false
    // changes only the underline.
    this.textPane.selectAll();
    this.textPane.setCharacterAttributes(this.attributes, false);
    this.textPane.select(0, -1);
    this.textPane.setCharacterAttributes(this.attributes, false);
  }

  /**
   * Loads a caption for editing. The font and colour reach the pane at the next showAt.
   */
  public final void setContent(String caption, Font font, int colorIndex, Color foreground)
  {
    this.colorIndex = colorIndex;
    this.foreground = foreground;
    this.font = font;
    this.textPane.setText(caption);
  }

  final void showAt(Rectangle rect, Rectangle target, JComponent anchor)
  {
    // The gaps are measured by showing the dialog once at 200x200 and comparing the screen
    // positions of dialog and pane. A measured left gap of 0 causes this to repeat on every call.
    if (this.insetLeft == 0)
    {
      // show once to measure the frame insets around the text pane
      setBounds(0, 0, 200, 200);
      setVisible(true);

      Point dialogOrigin = getLocationOnScreen();
      Point textOrigin = this.textPane.getLocationOnScreen();

      this.insetLeft = (textOrigin.x - dialogOrigin.x);
      this.insetTop = (textOrigin.y - dialogOrigin.y);
      this.insetRight = (dialogOrigin.x + getBounds().width - (textOrigin.x + this.textPane.getBounds().width));

      this.insetBottom = (dialogOrigin.y + getBounds().height - (textOrigin.y + this.textPane.getBounds().height));
    }

    this.anchor = anchor;
    this.clipBounds = target;
    this.anchorLocation = this.anchor.getLocationOnScreen();

    // For example, rect (10,20,100,50) inside the target, gaps 4, 30, 4 and 4, and the anchor at
    // screen (200,300) give bounds (206,290,108,84), which puts the pane exactly over rect.
    this.targetBounds = rect.intersection(this.clipBounds);

    this.targetBounds.width += this.insetLeft + this.insetRight;
    this.targetBounds.height += this.insetTop + this.insetBottom;
    this.targetBounds.x -= this.insetLeft;
    this.targetBounds.x += this.anchorLocation.x;
    this.targetBounds.y -= this.insetTop;
    this.targetBounds.y += this.anchorLocation.y;

    setBounds(this.targetBounds);

    this.textPane.setForeground(this.foreground);
    this.textPane.setFont(this.font);

    this.textPane.selectAll();
    this.textPane.setCharacterAttributes(this.attributes, false);
    this.textPane.select(0, -1);
    this.textPane.setCharacterAttributes(this.attributes, false);

    setVisible(true);
  }

  /**
   * Fills the pane area with mid grey and then draws the snapshot at imageOffset, so any part
   * outside the captured area stays grey.
   */
  final void paintBackdrop(Graphics g) {
    g.setColor(this.backdropColor);
    g.fillRect(0, 0, this.textPane.getBounds().width, this.textPane.getBounds().height);

    if (this.snapshot != null)
      g.drawImage(this.snapshot, this.imageOffset.x, this.imageOffset.y, null);
  }

  public final String getText()
  {
    return this.textPane.getText();
  }

  /**
   * True only when a nonempty background area was captured and the pane holds text.
   */
  public final boolean hasCapture() {
    if ((this.captureBounds != null) && (this.captureBounds.height > 0) && (this.captureBounds.width > 0) && (this.textPane.getText().length() > 0))
    {
      return true;
    }

    return false;
  }

  /**
   * Unlike setContent, this applies the colour to the pane immediately.
   */
  public final void setTextColor(Color foreground, int colorIndex) {
    this.foreground = foreground;
    this.colorIndex = colorIndex;
    this.textPane.setForeground(foreground);
  }

  public final void actionPerformed(ActionEvent event)
  {
    applyFormatting();
  }

  /**
   * Showing the dialog gives the pane focus and starts the timer.
   */
  public final void componentShown(ComponentEvent e) {
    this.textPane.grabFocus();
    this.refreshTimer.start();
  }

  public final void componentHidden(ComponentEvent e) {
    this.refreshTimer.stop();
  }

  /**
   * Returns early when hidden, because getLocationOnScreen fails for a component that is not
   * showing.
   */
  final void captureBackground() {
    if (!isShowing()) {
      return;
    }

    Point phot = this.textPane.getLocationOnScreen();
    this.anchorLocation = this.anchor.getLocationOnScreen();
    // Converts the pane's screen position into anchor coordinates.
    this.textBounds.setBounds(phot.x - this.anchorLocation.x, phot.y - this.anchorLocation.y, this.textPane.getBounds().width, this.textPane.getBounds().height);

    this.captureBounds = this.textBounds.intersection(this.clipBounds);

    // The old snapshot is flushed before being replaced, and it stays null when the new area is
    // empty.
    if (this.snapshot != null) {
      this.snapshot.flush();
      this.snapshot = null;
    }

    if ((this.captureBounds != null) && (this.captureBounds.height > 0) && (this.captureBounds.width > 0))
    {
      // The region is cut from the source image at captureBounds, so clipBounds must lie within
      // that image.
      this.snapshot = this.source.getImage().getSubimage(this.captureBounds.x, this.captureBounds.y, this.captureBounds.width, this.captureBounds.height);
    }

    // For example, a pane starting 15 pixels left of the anchor draws the snapshot 15 pixels in,
    // so it lines up with the picture.
    if (this.textBounds.x < 0)
      this.imageOffset.x = (-this.textBounds.x);
    else {
      this.imageOffset.x = 0;
    }
    if (this.textBounds.y < 0)
      this.imageOffset.y = (-this.textBounds.y);
    else {
      this.imageOffset.y = 0;
    }

    repaint();
  }

  /**
   * A move or resize puts different pixels under the pane, so the backdrop is captured again.
   */
  public final void componentMoved(ComponentEvent e) {
    captureBackground();
    this.textPane.grabFocus();
  }

  public final void componentResized(ComponentEvent e) {
    componentMoved(e);
  }

  /**
   * Focus on the dialog is passed straight to the pane, so typing always lands there.
   */
  public final void focusGained(FocusEvent e) {
    this.textPane.grabFocus();
  }

  public final void focusLost(FocusEvent e)
  {
  }

  // Escape hides the editor
  static void handleKey(TextEditorDialog dialog, KeyEvent event)
  {
    if (KeyEvent.VK_ESCAPE == event.getKeyCode()) {
      dialog.setVisible(false);
    }
  }

  /**
   * Every window event passed here tells the source that the editor closed, without checking the
   * event type.
   */
  static void handleWindowEvent(TextEditorDialog dialog, WindowEvent event)
  {
    dialog.source.textEditorClosed();
  }

  /**
   * Each set holds only the Underline attribute, so applying either one with replace set to false
   * changes underlining and leaves everything else.
   */
  static
  {
    underlineAttributes = new SimpleAttributeSet();
    plainAttributes.addAttribute(StyleConstants.CharacterConstants.Underline, Boolean.FALSE);
    underlineAttributes.addAttribute(StyleConstants.CharacterConstants.Underline, Boolean.TRUE);
  }
}
