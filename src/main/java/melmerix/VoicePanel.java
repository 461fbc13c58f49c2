/*
 * Builds a voice panel with a hint label on top and a participant list in the centre. At the
 * bottom, microphone and speaker toolbars sit beside a vertical input-level bar, followed by an
 * HTML info pane. A single PanelListener receives the list's selection and mouse events, both
 * buttons' actions, both sliders' changes and the scroll pane's component events. iconFor and
 * sheetIconFor pick participant icons from two IconStrips or from a question-mark icon drawn on
 * first use. The constructor leaves frame, listModel and stateIcons unset; showPopupAt,
 * setUnknownMode and requestRefresh need frame or listModel assigned first, while iconFor
 * tolerates a null stateIcons.
 */
package melmerix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.SoftBevelBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.text.html.HTMLEditorKit;

public final class VoicePanel extends JPanel {
    /**
     * Built on first use by setUnknownMode and reused afterwards.
     */
    private ImageIcon unknownIcon;
    /**
     * Indexed by participant volume in iconFor; null is allowed and makes iconFor fall back to
     * rank icons.
     */
    ImageIcon[] stateIcons;
    MainFrame frame;
    SortedListModel listModel;
    /**
     * Frames indexed by participant rank.
     */
    private IconStrip statusSheet;
    /**
     * Frames indexed by the participant's icon number.
     */
    private IconStrip iconSheet;
    Font normalFont;
    Font boldFont;
    Font boldItalicFont;
    private UserCellRenderer cellRenderer;
    Participant currentItem;
    private boolean unknownMode;
    int micLevel;
    int speakerLevel;
    JToggleButton talkButton;
    JToggleButton muteButton;
    JLabel hintLabel;
    JList itemList;
    private JPanel controlsPanel;
    private JPanel westPanel;
    private JPanel southPanel;
    JEditorPane infoPane;
    JProgressBar levelBar;
    JScrollPane listScroll;
    JSlider micSlider;
    JSlider speakerSlider;
    private JToolBar micToolBar;
    private JToolBar speakerToolBar;
    
    public VoicePanel()
    {
      this.statusSheet = new IconStrip("/melmerix/images/clientst.png");
      this.iconSheet = new IconStrip("/melmerix/images/icons.png");
      this.cellRenderer = new UserCellRenderer(this);
      this.unknownMode = false;
      this.micLevel = 50;
      this.speakerLevel = 50;
      this.hintLabel = new JLabel();
      this.itemList = new UserList(this);
      this.southPanel = new JPanel();
      this.westPanel = new JPanel();
      this.controlsPanel = new JPanel();
      this.micToolBar = new JToolBar();
      this.talkButton = new JToggleButton();
      this.micSlider = new JSlider();
      this.speakerToolBar = new JToolBar();
      this.muteButton = new JToggleButton();
      this.speakerSlider = new JSlider();
      this.levelBar = new JProgressBar();
      this.infoPane = new JEditorPane();

      this.listScroll = new JScrollPane();
      PanelListener localPanelListener = new PanelListener(this);

      setBackground(melmeRix.borderColor2);
      setLayout(new BorderLayout());

      this.hintLabel.setFont(new Font("SansSerif", 0, 11));
      this.hintLabel.setText(melmeRix.getString("Press_and_hold_Ctrl_key_to_talk"));
      this.hintLabel.setMaximumSize(new Dimension(200, 14));
      
      add(this.hintLabel, "North");

      this.listScroll.setBorder(new SoftBevelBorder(1));
      this.listScroll.addComponentListener(localPanelListener);
      this.itemList.setFont(new Font("SansSerif", 0, 14));
      // Single selection. With fixed 18-pixel cells in vertical-wrap orientation, the cells fill
      // each column top to bottom before starting a new column.
      this.itemList.setSelectionMode(0);
      this.itemList.setFixedCellHeight(18);
      this.itemList.setLayoutOrientation(1);
      this.itemList.addListSelectionListener(localPanelListener);
      this.itemList.addMouseListener(localPanelListener);
      this.listScroll.setViewportView(this.itemList);
      
      add(this.listScroll, "Center");
      this.southPanel.setLayout(new BorderLayout());
      
      this.westPanel.setBackground(getBackground());
      this.westPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
      // Line axis places the controls and the level bar side by side, while the controls panel
      // stacks its two toolbars along the Y axis.
      this.westPanel.setLayout(new BoxLayout(this.westPanel, 2));
      
      this.controlsPanel.setBackground(getBackground());
      this.controlsPanel.setPreferredSize(new Dimension(100, 60));
      this.controlsPanel.setLayout(new BoxLayout(this.controlsPanel, 1));
      
      this.micToolBar.setBackground(getBackground());
      this.micToolBar.setFloatable(false);
      // Each toolbar's height is fixed at 30, so the two stacked toolbars fill the controls
      // panel's preferred height of 60.
      this.micToolBar.setMaximumSize(new Dimension(32806, 30));
      this.micToolBar.setMinimumSize(new Dimension(75, 30));
      this.micToolBar.setPreferredSize(new Dimension(100, 30));

      this.talkButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/microphone.png")));
      this.talkButton.setToolTipText(melmeRix.getString("Push_to_talk"));
      this.talkButton.setFocusPainted(false);
      this.talkButton.addActionListener(localPanelListener);
      this.micToolBar.add(this.talkButton);
      
      this.micSlider.setBackground(getBackground());
      this.micSlider.setToolTipText(melmeRix.getString("Adjusts_microphone_volume"));
      this.micSlider.addChangeListener(localPanelListener);
      this.micToolBar.add(this.micSlider);
      this.micSlider.getAccessibleContext().setAccessibleDescription("Microphone Volume");
      
      this.controlsPanel.add(this.micToolBar);
      
      this.speakerToolBar.setBackground(getBackground());
      this.speakerToolBar.setFloatable(false);
      this.speakerToolBar.setMaximumSize(new Dimension(32806, 30));
      this.speakerToolBar.setMinimumSize(new Dimension(75, 30));
      this.speakerToolBar.setPreferredSize(new Dimension(100, 30));

      this.muteButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/speaker.png")));
      this.muteButton.setToolTipText(melmeRix.getString("Mute_Audio_Output"));
      this.muteButton.setFocusPainted(false);
      // The same alternate image appears while the button is held down and while it stays toggled
      // on.
      this.muteButton.setPressedIcon(new ImageIcon(getClass().getResource("/melmerix/images/speakerx.png")));
      this.muteButton.setSelectedIcon(new ImageIcon(getClass().getResource("/melmerix/images/speakerx.png")));
      this.muteButton.addActionListener(localPanelListener);
      this.speakerToolBar.add(this.muteButton);
      
      this.speakerSlider.setBackground(getBackground());
      this.speakerSlider.setToolTipText(melmeRix.getString("Adjusts_speaker_volume"));
      this.speakerSlider.addChangeListener(localPanelListener);
      this.speakerToolBar.add(this.speakerSlider);
      this.speakerSlider.getAccessibleContext().setAccessibleDescription("Speaker Volume");
      
      this.controlsPanel.add(this.speakerToolBar);
      
      this.westPanel.add(this.controlsPanel);
      
      // Vertical orientation, with a range of 0 to 1800.
      this.levelBar.setMaximum(1800);
      this.levelBar.setOrientation(1);
      this.levelBar.setToolTipText(melmeRix.getString("Input_level"));
      this.levelBar.setMaximumSize(new Dimension(12, 58));
      this.levelBar.setMinimumSize(new Dimension(12, 55));
      this.levelBar.setPreferredSize(new Dimension(12, 58));
      
      this.westPanel.add(this.levelBar);
      this.southPanel.add(this.westPanel, "West");
      this.infoPane.setEditable(false);
      this.infoPane.setBackground(melmeRix.borderColor2);
      this.infoPane.setBorder(BorderFactory.createEmptyBorder(2, 1, 0, 1));
      this.infoPane.setContentType("text/html");
      this.infoPane.setEditorKit(new HTMLEditorKit());
      this.infoPane.setText("<html></html>");
      this.infoPane.setAutoscrolls(false);
      this.infoPane.setFocusable(false);
      // Height is pinned at 62 pixels, and the small minimum and preferred widths leave the width
      // to the centre slot.
      this.infoPane.setMaximumSize(new Dimension(2147483647, 62));
      this.infoPane.setMinimumSize(new Dimension(3, 62));
      this.infoPane.setPreferredSize(new Dimension(3, 62));
      this.southPanel.add(this.infoPane, "Center");
      add(this.southPanel, "South");
      if (melmeRix.isMac)
      {
        // The basic UI paints the bar with the component's foreground, so the blue colour and
        // bevel border set next take effect on Mac.
        this.levelBar.setUI(new BasicProgressBarUI());
        this.levelBar.setBorder(new SoftBevelBorder(1));
        this.levelBar.setForeground(Color.BLUE);
      }

      // Style 0 is plain, 1 is bold and 2|1 is bold italic, all derived from the list's 14-point
      // SansSerif font.
      this.normalFont = itemList.getFont().deriveFont(0);
      this.boldFont = this.normalFont.deriveFont(1);
      this.boldItalicFont = this.boldFont.deriveFont(2 | 1);
      this.itemList.setCellRenderer(this.cellRenderer);
      
      String infoUrl = melmeRix.logo;
      if (infoUrl == null) {
          // Without a logo, no info page is loaded and the pane keeps its empty HTML.
          return;
      }
      boolean imageFlag = false;
      String infoTxt = infoUrl;
      // Only a lowercased copy is tested, so "Logo.PNG" counts as an image while the img tag keeps
      // the original spelling; any other text is passed on unchanged.
      infoUrl = infoTxt.toLowerCase();
      imageFlag = infoUrl.endsWith(".gif") || infoUrl.endsWith(".png") || infoUrl.endsWith(".jpg") || infoUrl.endsWith(".jpeg");
      infoTxt = imageFlag == true ? "<img border=0 src='" + infoTxt + "'>" : infoTxt;
      // The page is built on a separate thread, so the constructor returns without waiting for it.
      new Thread(new PageUpdater(this, imageFlag, infoTxt)).start();
    }

    /**
     * Gets the appropriate icon for a user
     *
     * @param participant the client object to get the icon of
     * @return an <code>ImageIcon</code> of the appropriate bitmap
     */
    final ImageIcon iconFor(Participant participant) {
      // In unknown mode, every unpinned participant shows the question-mark icon, whatever its
      // other state.
      if ((this.unknownMode) && (!participant.pinned)) {
        return this.unknownIcon;
      }
      // A volume icon is used only for a participant with a mic and a volume from 1 to
      // stateIcons.length-1. With four state icons, volume 3 gives stateIcons[3], while 0 or 4
      // fall through to the rank icon.
      if ((participant.hasMic()) && (participant.volume > 0) && (this.stateIcons != null) && (participant.volume < this.stateIcons.length)) {
        return this.stateIcons[participant.volume];
      }
      return this.statusSheet.getFrame(participant.getRank());
    }

    final ImageIcon sheetIconFor(Participant participant, boolean hasIcon) {
      // Returns null when getIcon() is outside the icon strip's range.
      return this.iconSheet.getFrame(participant.getIcon());
    }

    /**
     * Acts only on an actual change. listModel must be assigned before this is called, because
     * every change refreshes all cells.
     */
    final void setUnknownMode(boolean enabled) {
      if (enabled != this.unknownMode) {
        // createImage(16, 16) returns an image only once the panel is displayable, so the first
        // switch has to happen after that.
        if (this.unknownIcon == null) {
          BufferedImage localBufferedImage = (BufferedImage)createImage(16, 16);
          Graphics localGraphics = localBufferedImage.getGraphics();
          localGraphics.setColor(Color.WHITE);
          localGraphics.fillRect(1, 1, 14, 14);
          localGraphics.setColor(Color.RED);
          localGraphics.setFont(new Font("Arial", 0, 11));
          FontMetrics localFontMetrics = localGraphics.getFontMetrics();
          // Centres the "?" on x = 8: if it measures 6 pixels wide it starts at x = 5, with its
          // baseline at y = 12, inside the white square spanning 1 to 14.
          localGraphics.drawString("?", 8 - localFontMetrics.stringWidth("?") / 2, 12);
          this.unknownIcon = new ImageIcon(localBufferedImage);
        }
        this.unknownMode = enabled;
        // Switching mode changes the icons of every unpinned row, so the whole model is refreshed.
        this.listModel.refresh();
      }
    }

    final boolean selectCellAt(MouseEvent paramMouseEvent) {
        int i;
        Rectangle localRectangle;
        // locationToIndex returns the nearest cell even for points below the last row, so the
        // bounds check makes sure the click lies inside a cell. An empty list gives -1 and the
        // method returns false.
        if (((i = this.itemList.locationToIndex(paramMouseEvent.getPoint())) >= 0) && ((localRectangle = this.itemList.getCellBounds(i, i)).contains(paramMouseEvent.getPoint()))) {
          if (i != this.itemList.getSelectedIndex()) {
            this.itemList.setSelectedIndex(i);
          }
          return true;
        }
        return false;
      }

      final void showPopupAt(MouseEvent paramMouseEvent) {
        int i;
        if (selectCellAt(paramMouseEvent)) {
          // The popup opens 16 pixels right of the selected cell's left edge and directly below
          // the cell.
          Rectangle localRectangle = this.itemList.getCellBounds(i = this.itemList.getSelectedIndex(), i);
          this.itemList.getSelectedValue();
          JPopupMenu localObject = this.frame.getUserPopup();
          // When the frame supplies no popup, the click only selects the row.
          if (localObject != null) {
            localObject.show(this.itemList, localRectangle.x + 16, localRectangle.y + localRectangle.height);
          }
        }
      }

      final void setTalkSelected(boolean selected)
      {
        if (selected != this.talkButton.isSelected()) {
          this.talkButton.setSelected(selected);
        }
      }

      final void requestRefresh()
      {
        this.listModel.refreshElement(0);
      }
}
