package melmerix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.Timer;

/**
 * melmeRix talk panel.
 */
public final class ChatPanel extends JPanel implements FlagListener, ValueCallback {

    private JPanel toolbarPanel;
    private JToolBar toolBar;
    JButton colorButton;
    JButton emoticonButton;
    JComboBox recipientBox;

    JTabbedPane tabs = new JTabbedPane();
    JPanel bottomPanel = new JPanel();
    ConversationPanel inputArea = new ConversationPanel();

    MainFrame messageSink;
    EmoticonDialog emoticonDialog;
    EmoticonLoader emoticonSet;

    Color textColor;
    boolean emoticons;
    boolean followSelection;
    boolean locked;
    boolean highlight;
    boolean enterLeave;
    boolean multiTab;
    boolean coloredText;
    boolean timestamps;

    Participant allPlayers;
    Participant currentPlayer;
    ConversationPanel defaultTab;
    Icon blinkIcon;
    
    /**
     * Keys are Integer message ids. An entry is removed by whichever of updateStatus or apply
     * comes first, so a later response finds nothing and is ignored.
     */
    HashMap pendingRequests = new HashMap(); // message id -> MessagePanel
    boolean blinking;
    Timer blinkTimer;

    private Font baseFont;
    boolean inputEnabled;
    final Runnable focusInputTask = new FocusInputTask(this);

    boolean loading = true;
    Participant lastPlayer;
    Participant otherPlayer;
    /**
     * -1 means no tab yet.
     */
    int pendingTab = -1;
    int activeTab = -1;

    /**
     * Constructor.
     */
    public ChatPanel() {

        toolbarPanel = new JPanel();
        toolBar = new JToolBar();
        colorButton = new JButton();
        emoticonButton = new JButton();
        recipientBox = new JComboBox();

        // Menu listener
        UiEventListener listener = new UiEventListener(this);

        setLayout(new BorderLayout());
        setBackground(melmeRix.borderColor2);

        tabs.setFont(new Font("SansSerif", Font.PLAIN, 12));
        tabs.addChangeListener(listener);
        tabs.addKeyListener(listener);
        tabs.addMouseListener(listener);
        add(tabs, BorderLayout.CENTER);

        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.setBackground(Color.BLACK);
        bottomPanel.setVisible(false);
        
        inputArea.setToolTipText("");
        inputArea.setFont(new Font("SansSerif", Font.PLAIN, 14));
        // In BorderLayout.CENTER the width is stretched to fit, so only the 60-pixel height
        // affects the bottom panel.
        inputArea.setPreferredSize(new Dimension(29, 60));
        bottomPanel.add(inputArea, BorderLayout.CENTER);

        toolbarPanel.setLayout(new BorderLayout());

        toolBar.setFloatable(false);

        // Color bar
        colorButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/palette.png")));
        colorButton.setToolTipText(melmeRix.getString("Select_color"));
        // Equal maximum, minimum and preferred sizes stop the toolbar's layout from stretching the
        // 23x23 button.
        colorButton.setMaximumSize(new Dimension(23, 23));
        colorButton.setMinimumSize(new Dimension(23, 23));
        colorButton.setPreferredSize(new Dimension(23, 23));
        colorButton.addActionListener(listener);
        toolBar.add(colorButton);

        // Emoticon buttons
        emoticonButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/smiley.png")));
        emoticonButton.setToolTipText(melmeRix.getString("Insert_emoticon"));
        emoticonButton.setMaximumSize(new Dimension(23, 23));
        emoticonButton.setMinimumSize(new Dimension(23, 23));
        emoticonButton.setPreferredSize(new Dimension(23, 23));
        emoticonButton.addActionListener(listener);
        toolBar.add(emoticonButton);

        // Add the source combo box
        recipientBox.setFont(new Font("SansSerif", Font.PLAIN, 11));
        recipientBox.setToolTipText(melmeRix.getString("Select_recipient"));
        recipientBox.addActionListener(listener);
        toolBar.add(recipientBox);

        // Add the toolbar to the toolbar panel
        toolbarPanel.add(toolBar, BorderLayout.CENTER);

        // Add the toolbar panel to the bottom panel
        bottomPanel.add(toolbarPanel, BorderLayout.NORTH);

        add(bottomPanel, BorderLayout.SOUTH);

        // Blink timer
        blinkTimer = new Timer(2000, new BlinkStopListener(this));
        blinkTimer.setRepeats(false);
        blinkTimer.setCoalesce(true);

        // Build empty emoticon panel
        emoticonButton.setEnabled(false);

        {
            // build emoticons
            this.emoticonSet = new EmoticonLoader(melmeRix.emoticonImageDir, melmeRix.emoticonTagsFile, this);

            // The shared "All" participant. sendMessage compares against it so that target 0 means
            // everyone.
            this.allPlayers = new Participant(melmeRix.getString("All"), 0, 0);
            this.blinkIcon = new ImageIcon(getClass().getResource("/melmerix/images/blinkdot.gif"));

            // This must be the first tab. defaultTab is read from index 0 next, and setUseTabs
            // and removeTab treat index 0 as the shared conversation that stays.
            addPlayerTab(this.allPlayers);

            this.defaultTab = (ConversationPanel) this.tabs.getComponentAt(0);
            this.defaultTab.setClearable(false);

            // Taken from the 14-point input font, so the text size defaults to 14 when there are
            // no preferences.
            this.baseFont = inputArea.getFont();

            // Default font size
            int textSize = this.baseFont.getSize();

            // Check if preferences file is available
            if (melmeRix.prefs != null) {
                // Get the text color
                int colorValue = melmeRix.prefs.getInt("textcolor", 0);

                // Create the color
                this.textColor = new Color(colorValue);

                // Right to left enabled?
                boolean rightToLeft = melmeRix.prefs.getBoolean("rtlentry", false);

                // Set the text direction and color
                this.inputArea.setRightToLeft(rightToLeft);
                // With no saved "textcolor", new Color(0) gives opaque black. setFontSize below
                // also writes the size back to the preferences.
                this.inputArea.setTextColor(this.textColor);

                // Text font size
                textSize = melmeRix.prefs.getInt("textfontsize", this.baseFont.getSize());
            }

            // Set the font size
            this.setFontSize(textSize);

            // Attach the emoticons to the input area
            inputArea.emoticonSet = this.emoticonSet;

            this.inputArea.setSendListener(this);
            this.inputArea.setClearable(false);
            this.inputArea.enableInput(true);

            // Set the selected player
            recipientBox.insertItemAt(allPlayers, 0);
            // Index 0 is "All", so a new panel sends to everyone by default.
            recipientBox.setSelectedIndex(0);
        }
    }

    /**
     * Enable or disable the emoticon button.
     *
     */
    @Override
    public final void onLoaded(boolean status) {
        // Get the send state
        if (status) emoticonDialog = new EmoticonDialog(this);

        // Set the emoticon button active

        this.emoticonButton.setEnabled(status);
    }

    /**
     * Set the Talk dialog text size.
     */
    final void setFontSize(int textSize) {
        // Change font
        this.baseFont = this.baseFont.deriveFont((float) textSize);

        // Set the text font
        this.inputArea.setTextFont(baseFont);

        // Get the number of all tabs
        int count = this.tabs.getTabCount();

        // Walk all tabs
        for (int tabIndex = 0; tabIndex < count; tabIndex++) {
            // Get a conversation
            ConversationPanel message = (ConversationPanel) this.tabs.getComponentAt(tabIndex);

            // Set the font for the message output area
            message.setTextFont(this.baseFont);
        }

        // Save the preferences
        if (melmeRix.prefs != null) {
            // Save active settings
            melmeRix.prefs.putInt("textfontsize", textSize);
        }
    }

    /**
     * Update input state.
     */
    final void updateInputState() {
        // Get the selected player
        Participant selectedPlayer = (Participant) this.recipientBox.getSelectedItem();

        // Default is input disabled
        this.inputEnabled = false;

        // Not locked and we have someone to send to?
        if (!this.locked && (selectedPlayer != null) && (!selectedPlayer.isLocked())) {
            // Following the selection?
            if (this.followSelection) {
                // While following the selection, any unlocked recipient may be written to.
                this.inputEnabled = true;
            } // Is the active tab the first tab?
            else if (this.activeTab == 0) {
                // Otherwise typing is allowed only on the shared first tab or in a conversation
                // with a moderator.
                this.inputEnabled = true;
            } // Other player is a moderator?
            else if ((this.otherPlayer != null) && (this.otherPlayer.isModerator())) {
                this.inputEnabled = true;
            }
        }

        // Entry field focused and input disabled?
        if (this.inputArea.isTextFocused() && (!this.inputEnabled)) {
            // Focus to the tabs
            this.tabs.grabFocus();
        }

        // Enable / disable the message entry
        this.inputArea.setTextEnabled(this.inputEnabled);
    }

    /**
     * Get the tab of a player.
     */
    final int indexOfPlayer(Participant player) {
        // Default to invalid
        int tabIndex = -1;

        // Got a player?
        if (player != null) {
            // Get the number of all tabs
            int count = this.tabs.getTabCount();

            // Walk all tabs
            for (int i = 0; i < count; i++) {
                // Matching player?
                if (player.equals(((JComponent) this.tabs.getComponentAt(i)).getClientProperty("player"))) {
                    // Set return value
                    tabIndex = i;
                    // Stops at the first tab holding this player, so duplicates after it are never
                    // found.
                    break;
                }
            }
        }

        // return result
        return tabIndex;
    }

    /**
     * Look up the tab with a name.
     */
    final int tabIndexFor(Participant player) {
        // Look up tab
        int tabIndex = indexOfPlayer(player);

        // Not found?
        if (tabIndex < 0) {
            // Add a tab
            tabIndex = addPlayerTab(player);
        }

        // Found
        return tabIndex;
    }

    /**
     * Add a tab.
     */
    private int addPlayerTab(Participant source) {
        // The participant's name becomes the tab title.
        String playerName = source.name;

        // Get the selected tab
        int tabIndex = this.tabs.getTabCount();
        ConversationPanel message;

        // New tab
        message = new ConversationPanel(this.emoticonSet);
        // indexOfPlayer and getCurrentPlayer look tabs up by this property, so every tab must
        // carry it.
        message.putClientProperty("player", source);

        // This object listens to the new panel
        message.setSendListener(this);
        message.setTextFont(this.baseFont);

        // addTab appends, so the returned index equals the old count. With tabs [All, Bob], the
        // count is 2 and the new tab lands at index 2.
        this.tabs.addTab(playerName, message);

        // return the tab
        return tabIndex;
    }

    /**
     * remove the tab for the player.
     */
    final void removeTab(ConversationPanel tab) {
        // Check if selected tab
        boolean selected = this.tabs.getSelectedComponent().equals(tab);

        // Remove the tab
        this.tabs.remove(tab);

        // Selected?
        if (selected) {
            // Select default tab
            this.tabs.setSelectedIndex(0);
        }
    }

    /**
     *  Response to add request
     *
     * @param source Player name
     * @param number  id of the pending request
     * @param value  status of the add request
     */
    final void updateStatus(Participant source, int number, int value) {
        // Get the message object
        MessagePanel message = (MessagePanel) this.pendingRequests.remove(Integer.valueOf(number));

        // still there?
        if (message != null) {
            // Display the result
            message.showResult(value, source == null ? null : source.name);
        }
    }

    /**
     *
     */
    @Override
    public final void apply(MessagePanel message, int result) {
        // Display the result
        message.showResult(result, this.currentPlayer.name);

        // Remove from the pending list
        this.pendingRequests.remove(Integer.valueOf(message.messageId));

        // Report the result
        this.messageSink.reportStatus(message.sender, message.messageId, result);

        // Act on the result
        switch (result) {
            // Result 1 relays the message and then falls through, so requestPrivateTalk runs for
            // results 1, 2 and 3. Any other result only reports the status above.
            case 1:
                this.messageSink.postMessage(message.message, message.color, message.sender, message.messageId, message.rightToLeft);
            // falls through

            case 2:
            case 3:
                this.messageSink.requestPrivateTalk(message.sender);
                break;
            default:
                break;
        }
    }

    /**
     * Send a message.
     */
    final void sendMessage(String message) {
        // Get the selected player
        Participant selectedPlayer = (Participant) this.recipientBox.getSelectedItem();

        // Selected player valid?
        if (selectedPlayer == null) {
            // Leave
            return;
        }

        // Default target is send to everyone
        int target = 0;

        // Other than all players?
        if (!this.allPlayers.equals(selectedPlayer)) {
            // Save the selected player's number
            target = selectedPlayer.id;
        }

        // Send the message to the target
        this.messageSink.postMessage(message, this.textColor, selectedPlayer, 0, this.inputArea.isRightToLeft());

        // Default tab is the first tab
        int tabIndex = 0;

        // Split mode?
        if (multiTab) {
            // Look up the tab index of the selected player
            tabIndex = tabIndexFor(selectedPlayer);
        }

        // Active the tab where the message occurred
        this.tabs.setSelectedIndex(tabIndex);

        // Is the wanted destination not everyone?
        if (target != 0) {
            // Get the conversation output panel
            ConversationPanel output = (ConversationPanel) (multiTab ? this.tabs.getComponentAt(tabIndex) : this.defaultTab);

            // Process as outgoing message
            output.appendMessage(this.currentPlayer.name, message,
                    !multiTab, false, this.highlight, this.coloredText ? this.textColor : Color.BLACK, this.inputArea.isRightToLeft(), this.timestamps, this.emoticons);
        }

        // Stop blinking
        stopBlink();
    }

    /**
     * Stop blinking.
     */
    final void stopBlink() {
        // Stop the blink timer
        this.blinkTimer.stop();

        // Check for blinking change
        if (blinking) {
            // We're not blinking
            blinking = false;

            // Blink status changed
            this.messageSink.setTyping(this.blinking);
        }
    }

    /**
     * Get the selected player.
     *
     * @return The selected player now
     */
    final Participant getSelectedPlayer() {
        // Null when the combo box has no selection.
        return (Participant) this.recipientBox.getSelectedItem();
    }

    /**
     * Get the active tab player.
     *
     * @return Player selected in tab
     */
    final Participant getCurrentPlayer() {
        // Relies on a tab being selected, otherwise this cast leads to a NullPointerException. The
        // shared tab at index 0 is never removed by setUseTabs.
        JComponent panel = (JComponent) this.tabs.getSelectedComponent();
        return (Participant) panel.getClientProperty("player");
    }

    /**
     * Handle a mouse click.
     */
    final void handleMouse(MouseEvent event) {
        // show popup menu
        ((ConversationPanel) this.tabs.getSelectedComponent()).showPopupMenu(event);
    }

    /**
     * Select the recipient.
     */
    final void openConversation(Participant recipient, String message) {
        // Check for follow on
        if (this.followSelection) {
            // Recipient's text not muted?
            if (!recipient.isTextMuted()) {
                // Set the selected player
                this.recipientBox.setSelectedItem(recipient);

                // If we have something send it
                if (message != null) {
                    // Send the message
                    sendMessage(message);
                }
            }
        }
    }

    /**
     * Enable or disable tabbed conversations.
     */
    final void setUseTabs(boolean multiTab) {
        // Enable / disable the splitting of text
        this.multiTab = multiTab;

        // Single tab mode?
        if (!multiTab) {
            // Remove all but the first tab
            while (this.tabs.getTabCount() > 1) {
                // Remove the conversation at index 1
                this.tabs.remove(1);
            }
        }
    }

    /**
     *  Set the log into expanded mode.
     *
     * @param expand expansion value
     */
    final void setEmoticons(boolean expand) {
        // Set the expanded mode
        this.emoticons = expand;

        // Update buttons
        this.emoticonButton.setVisible(this.emoticons);

        // The button is enabled only once the emoticons have loaded, whether or not it is visible.
        this.emoticonButton.setEnabled(this.emoticonSet.loaded);
        // The log view follows the expanded mode, the same as the emoticon button.
        this.inputArea.setEmoticonsEnabled(this.emoticons);
    }
}
