/*
 * Runs the main window of a conference client that combines voice, text chat, a shared browser, a
 * whiteboard, polls, screencasts and presentation recording. DeviceProtocol and the connection
 * thread report server events through the listener methods. Those methods update a shared
 * participant map, the selfUser and speaker references, and a set of talk, away and recording
 * flags, while the action handlers turn menu choices into commands sent through the same protocol
 * object. A session begins when scheduleReconnect starts connectTimer and attemptConnect opens a
 * fresh ConnectionThread; onConfigure then resets the participant state and calls onConnected, and
 * onPingTick reconnects after missed ping replies. updateTalkState is the one method here that
 * folds the local flags into the status word sent to the server, and disconnect tears everything
 * down and disposes the frame.
 */
package melmerix;

import com.apple.eio.FileManager;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.Bidi;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * One instance acts as the listener for DeviceProtocol, the listener for each ConnectionThread it
 * creates and the chat panel's message sink, so server events, socket events and chat actions all
 * read and write the same fields below.
 */
public class MainFrame extends JFrame implements TextListener, ProtocolListener, ServerListener, ConnectionListener {
    /**
     * After attemptConnect both fields point at the same thread. disconnectInternal closes and
     * clears only pendingConnection, which sendData, onPingTick and reconnectActionPerformed use,
     * so connection can still name a thread that was closed.
     */
    public ConnectionThread connection;
    ConnectionThread pendingConnection;
    private LoginDialog loginDialog;
    private ConnectingDialog reconnectDialog;
    /**
     * Counts tries since the last scheduleReconnect. attemptConnect starts a thread for tries one
     * to five and switches the dialog to its retry form on the sixth.
     */
    private int connectAttempts;
    Preferences prefs;
    private Timer connectTimer;
    private Timer pingTimer;
    private Timer audioReadyTimer;
    private Timer levelPollTimer;
    Timer latchTimer;
    private Timer pressHoldTimer;
    private Timer screencastBlinkTimer;
    /**
     * Set by onConnected and cleared by disconnectInternal and scheduleReconnect. While it is
     * false, onPingTick, updatePressHold and sendDecision do nothing, and onReconnectTick skips
     * its teardown.
     */
    private boolean connected;
    DeviceProtocol client;
    private UploadDialog uploadDialog;
    /**
     * Every known participant, including those hidden from the visible list, keyed by
     * numberObject. getParticipant looks entries up with a boxed int id, so numberObject must
     * equal that boxed id for lookups and removals to find the entry.
     */
    private Map users = new HashMap();
    /**
     * Sorted view behind the user list model. refreshUserList rebuilds it from users and expects
     * moderators to sort before everyone else.
     */
    TreeSet userSet = new TreeSet();
    /**
     * Last activation time per source object for allowAction. Entries are overwritten and never
     * removed, so there is one per item that was ever rate limited.
     */
    private HashMap actionTimes = new HashMap();
    DisplayFlags roomFlags;
    private IconStrip worktabsIcon = new IconStrip("/melmerix/images/worktabs.png");
    private ImageIcon muteIcon = new ImageIcon(getClass().getResource("/melmerix/images/muteoutput.png"));
    private ImageIcon appIcon16 = new ImageIcon(getClass().getResource("/melmerix/images/appicon16.gif"));
    private ImageIcon appIcon32 = new ImageIcon(getClass().getResource("/melmerix/images/appicon32.gif"));
    private ImageIcon awayIcon = new ImageIcon(getClass().getResource("/melmerix/images/away.gif"));
    private ImageIcon screencastIcon = new ImageIcon(getClass().getResource("/melmerix/images/screencast16.png"));
    /**
     * Created in recordActionPerformed for each recording. Every write to it below is guarded by
     * recording && !recordingPaused, so while paused, strokes, text, polls and audio markers are
     * dropped rather than buffered.
     */
    PresentationWriter recorder;
    private SystemTray systemTray = null;
    private TrayIcon trayIcon = null;
    /**
     * Start time of the open recording, handed to NativeLibrary.setTalking while recording and not
     * paused; 0 is passed otherwise and after stopping.
     */
    long recordStart = 0L;
    private WaitDialog videoWindow;
    /**
     * Our own entry, set by onUserEntry when the id equals clientId and cleared on our departure
     * and in onConfigure. Many role checks dereference it with no null test, so they assume the
     * server has already listed us.
     */
    Participant selfUser;
    /**
     * Target of the user context menu and of the per-user actions; setUserFlags clears it when
     * that user leaves.
     */
    Participant popupUser;
    /**
     * Participant currently holding the microphone, kept current by setUserFlags and used by the
     * current-speaker moderator items and the recorder.
     */
    Participant speaker;
    /**
     * Derived in updateTalkState as not blocked and either the key held or the talk button
     * latched.
     */
    private boolean talking;
    /**
     * True when the server mutes our audio or native capture failed. While set, neither a key
     * press nor a latch can start talk.
     */
    boolean talkBlocked;
    private boolean keyHeld;
    boolean latched;
    boolean syncBrowsing;
    private boolean pressHoldGlobal;
    private boolean away;
    boolean recording;
    boolean recordingPaused;
    private boolean typing;
    /**
     * True from startTalkSound until stopTalking. updateAudioState passes it to the native layer,
     * and playClip in mode 1 stays silent while it is set.
     */
    private boolean micActive;
    boolean audioOutMuted;
    /**
     * Starts true and only updateAudioState changes it, to false. After that setUserFlags keeps
     * talkBlocked set for the rest of the frame's life.
     */
    private boolean audioAvailable = true;
    PresentationPanel browserPanel = new PresentationPanel(this);
    AnnotationPanel whiteboardHandler = new AnnotationPanel(this);
    /**
     * A 16-byte value made once per frame instance by generateKey.
     */
    public byte[] key = generateKey();
    private AWTEventListener awtListener = null;
    boolean textColors;
    boolean textTabs;
    boolean textEnterLeave;
    boolean textTimestamps;
    boolean textEmoticons;
    boolean textHighlight;
    /**
     * 0 never plays clips, 1 plays them only while the microphone is off, and 2 always plays them;
     * the value is stored under SoundEffects.
     */
    private int soundEffectsMode;
    boolean soundMicOn;
    boolean soundMicLost;
    boolean soundUserEntered;
    boolean soundUserLeft;
    boolean soundUnreadText;
    private AudioClip talkClip;
    private AudioClip bumpClip;
    private AudioClip enterClip;
    private AudioClip leaveClip;
    private AudioClip privateClip;
    /**
     * -2 lies outside the 0 to 255 range unpacked in refreshMicLevels, so the first poll always
     * counts as a change and pushes the native levels to the sliders.
     */
    private int lastMicLevel = -2;
    private int lastSpeakerLevel = -2;
    private UrlFetcher pendingDownload;
    private IconDecoder downloadHandler = new IconDecoder(this);
    private Component presentationComponent;
    private int presentationX;
    private int presentationY;
    /**
     * -1 for key and location means nothing chosen yet, so the constructor's first setPressHoldKey
     * call never returns early. pressHoldMode is the number handed to NativeLibrary.isKeyPressed:
     * 0 for none, 1 to 3 for the Ctrl choices, 4 to 6 for the Shift choices.
     */
    private int pressHoldKey = -1;
    private int pressHoldLocation = -1;
    private int pressHoldMode = 0;
    /**
     * pollData and pollPanel exist only for a poll we started with sendPoll; onPollEvent tallies
     * votes only while pollData is set.
     */
    private NameList pollData = null;
    private PollResultsPanel pollPanel;
    /**
     * -1 means no open poll. sendPoll sets 1, an incoming poll stores the server's id, and
     * clearPoll returns it to -1; newPollActionPerformed uses the sign to choose between opening
     * and closing.
     */
    int pollId = -1;
    private boolean browsingAllowed = true;
    private boolean browsingLocked = false;
    /**
     * Set when an audio packet arrives with sequence 0 and consumed by the next onQueueEntry,
     * which then forces that entry to reset.
     */
    private boolean speakerChanged = false;
    private Participant previousSpeaker = null;
    private Participant currentSpeaker = null;
    /**
     * Set when a participant leaves; refreshUserList plays the leave clip while it is set.
     */
    private boolean usersChanged;
    private boolean screencastBlinkOn = false;
    int inputLevel = 0;
    byte[] audioBuffer = new byte[1272];
    private ReaderThread audioSender;
    DelayedInvoker inputLevelTask = new DelayedInvoker(this);
    /**
     * False while incoming audio is being handed to the native layer, and set back to true by
     * onAudioReady. A microphone granted while it is false waits on audioReadyTimer instead of
     * starting at once.
     */
    private boolean audioIdle = true;
    String serverHost;
    /**
     * Our id from onConfigure. URLs carry it in hex, so an id of 255 appears as ff.
     */
    int clientId;
    private int serverVersion;
    /**
     * Holds a default until onConfigure or setServerFlags replaces it; updateAudioState passes it
     * to NativeLibrary.setTalking on every call.
     */
    private int serverFlags = 21000;
    String appTitle;
    private String welcomeText;
    String homeUrl;
    String helpUrl;
    /**
     * Becomes true once the server no longer lists us as pending. onConnected and attemptConnect
     * use it to decide whether the connecting dialog closes or stays up as a wait message.
     */
    private boolean approved = false;
    /**
     * 0 leaves video alone; setRoomFlags derives it from the room's mode value and
     * updateVideoCapture acts on it.
     */
    private int videoPreset = 0;
    private ApprovalDialog approvalDialog;
    private boolean whiteboardShown = false;
    private boolean chatVisible = true;
    private boolean browserEnabled;
    /**
     * The k pattern counts hours from 1 to 24, so a message five seconds after midnight shows as
     * 24:00:05, where HH would show 00:00:05.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss");
    static SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * pingReceived is cleared by each tick and set again by onPingReply; pingMissed counts
     * consecutive ticks without a reply and lastPingTime records the latest reply.
     */
    private boolean pingReceived;
    private int pingMissed = 0;
    long lastPingTime = 0L;
    /**
     * screencasting is true only while we share our own screen. screencastSender is the decoder
     * panel, used both for our own outgoing frames and for a screencast received from someone else
     * through onResize.
     */
    boolean screencasting = false;
    RenderBuffer screencastWindow = null;
    FrameDecoderPanel screencastSender = null;
    /**
     * Frame size, tab size and browser menu visibility saved by startScreencast so stopScreencast
     * can restore the layout afterwards.
     */
    private boolean browserMenuWasVisible = false;
    private int savedWidth;
    private int savedHeight;
    private int frameWidth;
    private int frameHeight;
    private boolean screencastPending = false;
    JToggleButton screencastButton;
    private ButtonGroup languageGroup;
    private ButtonGroup popupGroup;
    private ButtonGroup talkKeyGroup;
    private ButtonGroup talkLocationGroup;
    private ButtonGroup soundGroup;
    TabsPanel tabs;
    private JSeparator separator1;
    private JSeparator separator2;
    private JSeparator separator3;
    private JSeparator separator4;
    private JSeparator separator5;
    private JSeparator separator6;
    private JSeparator separator7;
    private JSeparator separator8;
    private JLabel statusLabel;
    private JLabel connectingLabel;
    private JLabel participantsLabel;
    JLabel recordingLabel;
    private JLabel muteAudioLabel;
    private JLabel lockedLabel;
    private JLabel modTextLabel;
    private JLabel muteTextLabel;
    JLabel syncBrowseLabel;
    private JLabel latchedLabel;
    ChatPanel chatPanel;
    VoicePanel userPanel;
    private JMenu browserMenu;
    JMenuItem backItem;
    JMenuItem showLogItem;
    JMenuItem forwardItem;
    JMenuItem homeItem;
    JMenuItem nextSlideItem;
    JMenuItem openWhiteboardItem;
    JMenuItem openPresentationItem;
    JMenuItem prevSlideItem;
    JMenuItem reloadItem;
    JMenuItem stopItem;
    private JPopupMenu cachedPresentationsMenu;
    JMenuItem nextUnreadItem;
    private JMenu favoritesMenu;
    private JMenu fileMenu;
    JCheckBoxMenuItem awayMenuItem;
    JCheckBoxMenuItem latchMenuItem;
    JCheckBoxMenuItem muteOutMenuItem;
    JCheckBoxMenuItem pauseRecordItem;
    JMenuItem reconnectItem;
    JCheckBoxMenuItem recordItem;
    private JMenu helpMenu;
    private JMenu languageMenu;
    JRadioButtonMenuItem langArabic;
    JRadioButtonMenuItem langChinese;
    JRadioButtonMenuItem langEnglish;
    JRadioButtonMenuItem langFrench;
    JRadioButtonMenuItem langGerman;
    JRadioButtonMenuItem langHebrew;
    JRadioButtonMenuItem langHindi;
    JRadioButtonMenuItem langHungarian;
    JRadioButtonMenuItem langJapanese;
    JMenuItem newLanguageItem;
    JRadioButtonMenuItem langRussian;
    JRadioButtonMenuItem langSpanish;
    JRadioButtonMenuItem langTurkish;
    private JPopupMenu userMenu;
    JMenuItem banishItem;
    JMenuItem disconnectUserItem;
    JMenuItem removeQueueItem;
    JMenuItem giveMicItem;
    JMenuItem volumeLowerItem;
    JCheckBoxMenuItem muteAudioUserItem;
    JCheckBoxMenuItem muteTextUserItem;
    JMenuItem promoteItem;
    JMenuItem volumeRaiseItem;
    JMenuItem sendPageItem;
    JMenuItem sendTextItem;
    private JSeparator separator9;
    private JSeparator separator10;
    JRadioButtonMenuItem wbNoPermRadio;
    JRadioButtonMenuItem wbDrawRadio;
    JRadioButtonMenuItem wbDrawClearRadio;
    JRadioButtonMenuItem wbDrawClearLoadRadio;
    private JSeparator separator11;
    private JSeparator separator12;
    JMenuItem clearQueueItem;
    JMenuItem takeMicItem;
    JMenuItem clearLogItem;
    JMenuItem disconnectAllItem;
    JMenuItem disconnectSpeakerItem;
    JCheckBoxMenuItem lockRoomItem;
    JMenuItem lowerSpeakerVolumeItem;
    JCheckBoxMenuItem moderateTextItem;
    JCheckBoxMenuItem muteAllAudioItem;
    JMenuItem muteSpeakerItem;
    JCheckBoxMenuItem muteAllTextItem;
    JMenuItem newPollItem;
    JMenuItem raiseSpeakerVolumeItem;
    JCheckBoxMenuItem syncBrowseItem;
    JMenuItem terminateScreencastItem;
    private JMenu moderatorMenu;
    private JMenu pressHoldMenu;
    JRadioButtonMenuItem holdApplicationOnly;
    JRadioButtonMenuItem holdCtrlItem;
    JRadioButtonMenuItem holdDisabledItem;
    JRadioButtonMenuItem holdGlobalItem;
    JRadioButtonMenuItem holdLeftCtrlItem;
    JRadioButtonMenuItem holdLeftShiftItem;
    JRadioButtonMenuItem holdRightCtrlItem;
    JRadioButtonMenuItem holdRightShiftItem;
    private JSeparator separator13;
    JRadioButtonMenuItem holdShiftItem;
    private JMenu soundEffectsMenu;
    JRadioButtonMenuItem soundAlwaysRadio;
    JRadioButtonMenuItem soundNeverRadio;
    JRadioButtonMenuItem soundWhenAwayRadio;
    JCheckBoxMenuItem soundUserEnteredItem;
    JCheckBoxMenuItem soundUserLeftItem;
    JCheckBoxMenuItem soundMicLostItem;
    JCheckBoxMenuItem soundMicOnItem;
    JCheckBoxMenuItem soundUnreadItem;
    private JMenu textMenu;
    JCheckBoxMenuItem textColorsItem;
    JCheckBoxMenuItem textEmoticonsItem;
    JCheckBoxMenuItem textEnterLeaveItem;
    JCheckBoxMenuItem textHighlightItem;
    JCheckBoxMenuItem textTabsItem;
    JCheckBoxMenuItem textTimestampItem;
    JCheckBoxMenuItem awayPopupItem;
    private JMenuItem cancelItem;
    JMenuItem endScreencastItem;
    JMenuItem exitPopupItem;
    JPopupMenu trayPopupMenu;
    JCheckBoxMenuItem latchPopupItem;
    JCheckBoxMenuItem muteOutPopupItem;
    private JMenu windowMenu;
    JMenuItem browserWindowItem;
    JMenuItem browserAddressItem;
    JMenuItem chatConversationsItem;
    JMenuItem chatDisplayItem;
    JMenuItem chatSendToItem;
    JMenuItem chatTypingItem;
    JMenuItem speakerVolumeItem;
    JMenuItem micVolumeItem;
    JMenuItem userDisplayItem;
    private JMenuBar menuBar;
    JMenuItem exitItem;
    JMenuItem aboutItem;
    JMenuItem onlineHelpItem;
    JMenuItem micVolumeMenuItem;
    private JPanel statusPanel;
    private JSplitPane mainSplit;
    private JSplitPane sideSplit;
    private JToolBar screencastToolbar;

    /**
     * Fills a 16-byte array with four ints from SecureRandom, written in ByteBuffer's default
     * big-endian order, and returns the array the buffer wraps.
     */
    private static byte[] generateKey() {
        SecureRandom rng = new SecureRandom();
        byte[] bytes = new byte[16];
        ByteBuffer b = ByteBuffer.wrap(bytes);
        for (int i = 0; i < 4; i++) {
            b.putInt(rng.nextInt());
        }
        return bytes;
    }

    /**
     * Builds the components, restores saved preferences into both the fields and their menu items,
     * applies the layout, wires the panels back to the frame, creates the timers and installs the
     * application-wide key listener. The protocol object is created here, but no connection is
     * opened yet.
     */
    public MainFrame() {
        setIconImage(appIcon32.getImage());
        new ImageLoaderThread(this);
        // Every component field is null until buildMenus runs, so it must come before any line
        // below that touches a label, menu item or panel.
        buildMenus();
        screencastToolbar.setVisible(false);
        appTitle = melmeRix.title;
        setTitle(appTitle);
        reconnectItem.setVisible(false);
        moderatorMenu.setVisible(false);
        lockedLabel.setVisible(false);
        muteTextLabel.setVisible(false);
        muteAudioLabel.setVisible(false);
        syncBrowseLabel.setVisible(false);
        modTextLabel.setVisible(false);
        // A stored code with no match here, including en, keeps English selected, because
        // buildMenus selects it first and the language items share one ButtonGroup.
        if (0 == melmeRix.language.compareTo("ar")) {
            langArabic.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("iw")) {
            langHebrew.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("ru")) {
            langRussian.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("de")) {
            langGerman.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("ja")) {
            langJapanese.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("hu")) {
            langHungarian.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("hi")) {
            langHindi.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("es")) {
            langSpanish.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("zh")) {
            langChinese.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("fr")) {
            langFrench.setSelected(true);
        } else if (0 == melmeRix.language.compareTo("tr")) {
            langTurkish.setSelected(true);
        }
        // Centers the frame first; the stored bounds below replace this position unless the frame
        // ends up maximized.
        setLocationRelativeTo(null);
        roomFlags = new DisplayFlags();
        forwardItem.setEnabled(false);
        backItem.setEnabled(false);
        setStatusText(null);
        prefs = melmeRix.prefs;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int top = prefs.getInt("posTop", -1);
        int left = prefs.getInt("posLeft", -1);
        int width = prefs.getInt("posWidth", -1);
        int height = prefs.getInt("posHeight", -1);
        // A missing or off-screen stored rectangle maximizes the frame instead. Example: on a
        // screen 1920 pixels wide, left 1000 with width 1000 ends at 2000, past 1920, so the frame
        // is maximized.
        if ((top < 0) || (left < 0) || (left + width > screenSize.width) || (top + height > screenSize.height)) {
            setExtendedState(MAXIMIZED_BOTH);
        } else {
            setBounds(left, top, width, height);
        }
        // Defaults when nothing is stored: sounds play only while the microphone is off, join and
        // leave sounds are off, and the microphone and unread sounds are on.
        soundEffectsMode = prefs.getInt("SoundEffects", 1);
        soundUserEntered = prefs.getBoolean("SoundUserEntered", false);
        soundUserLeft = prefs.getBoolean("SoundUserLeft", false);
        soundMicOn = prefs.getBoolean("SoundMicrophoneOn", true);
        soundMicLost = prefs.getBoolean("SoundMicrophoneLost", true);
        soundUnreadText = prefs.getBoolean("SoundUnreadTExt", true);
        // A clip whose resource is missing comes back null, and playClip ignores null clips, so a
        // missing file only silences that one sound.
        talkClip = loadAudioClip("talk.wav");
        bumpClip = loadAudioClip("bump.wav");
        enterClip = loadAudioClip("enter.wav");
        leaveClip = loadAudioClip("leave.wav");
        privateClip = loadAudioClip("private.wav");
        switch (soundEffectsMode) {
        case 0:
            soundNeverRadio.setSelected(true);
            break;
        case 1:
            soundWhenAwayRadio.setSelected(true);
            break;
        case 2:
            soundAlwaysRadio.setSelected(true);
            break;
        default:
            break;
        }
        soundUserEnteredItem.setSelected(soundUserEntered);
        soundUserLeftItem.setSelected(soundUserLeft);
        soundMicOnItem.setSelected(soundMicOn);
        soundMicLostItem.setSelected(soundMicLost);
        soundUnreadItem.setSelected(soundUnreadText);
        // Created before setPressHoldKey because the global path inside it can start this timer.
        pressHoldTimer = new Timer(50, new OpenAction(this));
        pressHoldTimer.setRepeats(true);
        pressHoldTimer.setCoalesce(true);
        // pressHoldGlobal is still false at this point, so this call only picks the key, mode,
        // menu item and hint; the stored global choice is applied just below.
        setPressHoldKey(prefs.getInt("pressholdkey", KeyEvent.VK_CONTROL),
                        prefs.getInt("pressholdlocation", KeyEvent.KEY_LOCATION_UNKNOWN));
        // Global hold is offered only on Windows and Mac, where updatePressHold asks
        // NativeLibrary.isKeyPressed. Elsewhere the items are hidden, pressHoldGlobal stays false
        // and handleKeyEvent works from key events inside the window.
        if (melmeRix.isWindows || melmeRix.isMac) {
            pressHoldGlobal = prefs.getBoolean("pressholdglobal", true);
            setPressHoldGlobal(pressHoldGlobal);
        } else {
            separator13.setVisible(false);
            holdGlobalItem.setVisible(false);
            holdApplicationOnly.setVisible(false);
        }
        textTimestamps = prefs.getBoolean("TextTimestamp", true);
        textColors = prefs.getBoolean("TextColors", true);
        textEmoticons = prefs.getBoolean("TextEmoticons", true);
        textTabs = prefs.getBoolean("TextTabs", true);
        textEnterLeave = prefs.getBoolean("TextEnterLeave", false);
        textHighlight = prefs.getBoolean("TextHighlight", false);
        textTimestampItem.setSelected(textTimestamps);
        textColorsItem.setSelected(textColors);
        textEmoticonsItem.setSelected(textEmoticons);
        textTabsItem.setSelected(textTabs);
        textEnterLeaveItem.setSelected(textEnterLeave);
        textHighlightItem.setSelected(textHighlight);
        // The highlight item is hidden, but its stored value still sets chatPanel.highlight.
        textHighlightItem.setVisible(false);
        // onUserEntry and setUserFlags read enterLeave to decide whether to print join and leave
        // lines.
        chatPanel.highlight = textHighlight;
        chatPanel.enterLeave = textEnterLeave;
        chatPanel.setUseTabs(textTabs);
        chatPanel.setEmoticons(textEmoticons && roomFlags.emoticons);
        chatPanel.coloredText = textColors;
        chatPanel.timestamps = textTimestamps;
        // Records the default recordings folder in webcastsfolder.txt; any failure here is ignored
        // and construction goes on.
        try {
            PresentationWriter.saveFolder(PresentationWriter.getDefaultFolder().getAbsolutePath(),
                                          "webcastsfolder.txt");
        } catch (Throwable ex) {
        }
        // Layout 0 keeps the chat and user panels stacked on the left with the tabs on the right,
        // and a tabs percentage of 0 drops the tabs pane. Any other layout rebuilds both splits
        // with the tabs on top and users and chat side by side below.
        if (melmeRix.layout == 0) {
            if (melmeRix.tabsPercent == 0) {
                mainSplit.setRightComponent(null);
            }
        } else {
            mainSplit.setLeftComponent(null);
            mainSplit.setRightComponent(null);
            sideSplit.setTopComponent(null);
            sideSplit.setBottomComponent(null);
            mainSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
            sideSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            sideSplit.setLeftComponent(userPanel);
            sideSplit.setRightComponent(chatPanel);
            mainSplit.setBottomComponent(sideSplit);
            // A resize weight of 1.0 gives all extra height to the top component, the tabs.
            mainSplit.setResizeWeight(1.0);
            if (melmeRix.tabsPercent != 0) {
                mainSplit.setTopComponent(tabs);
            }
        }
        SwingUtilities.invokeLater(new RefreshRunnable(this));
        tabs.frame = this;
        if (tabs.frame.whiteboardHandler != null
                && tabs.frame.whiteboardHandler.transferHandler != null) {
            tabs.setTransferHandler(tabs.frame.whiteboardHandler.transferHandler);
        }
        chatPanel.messageSink = this;
        userPanel.frame = this;
        // The list model wraps userSet itself, so refreshUserList only has to refill the set and
        // call refresh on the model.
        userPanel.listModel = new SortedListModel(userPanel.frame.userSet);
        userPanel.itemList.setModel(userPanel.listModel);
        // The browser is added first and so sits at tab index 0; handleMessage treats any higher
        // selected index as the whiteboard being in front.
        tabs.addTab(melmeRix.getString("Browser"), browserPanel, worktabsIcon.getFrame(0));
        browserPanel.setDropHandler(whiteboardHandler.transferHandler);
        new BookmarkMenuBuilder(this).build(favoritesMenu);
        // Shown only on Windows, the one platform where micVolumeMenuActionPerformed runs a
        // command.
        micVolumeMenuItem.setVisible(melmeRix.isWindows);
        reconnectDialog = new ConnectingDialog(this, true);
        client = new DeviceProtocol(this);
        // The protocol object exists before ShutdownRunnable is queued, so the login can use it.
        SwingUtilities.invokeLater(new ShutdownRunnable(this));
        // The level poll period is 15 s. onConnected sets it repeating and starts it, and
        // disconnectInternal stops it.
        levelPollTimer = new Timer(15000, new ResetAction(this));
        // Polls every 100 ms for native audio to become ready before starting our microphone.
        // setUserFlags starts it and onAudioReady stops it.
        audioReadyTimer = new Timer(100, new ConnectAction(this));
        audioReadyTimer.setRepeats(true);
        audioReadyTimer.setCoalesce(true);
        // Runs from construction on; onPingTick returns at once until connected is true.
        pingTimer = new Timer(1000, new UpdateAction(this));
        pingTimer.setRepeats(true);
        pingTimer.setCoalesce(true);
        pingTimer.start();
        latchTimer = new Timer(250, new ToggleAction(this));
        latchTimer.setRepeats(false);
        latchTimer.setCoalesce(true);
        // Repeats every 500 ms once startScreencast starts it; toggleScreencastBlink stops it
        // after screencasting ends.
        screencastBlinkTimer = new Timer(500, new ExitAction(this));
        screencastBlinkTimer.setRepeats(true);
        screencastBlinkTimer.setCoalesce(true);
        // Key events for the whole application go through KeyEventListener. disconnect removes this
        // listener.
        awtListener = new KeyEventListener(this);
        Toolkit.getDefaultToolkit().addAWTEventListener(awtListener, AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * Shows the tray menu at the mouse pointer as a heavyweight popup that is its own invoker,
     * because it opens from the tray and not from a component inside the frame.
     */
    final void showTrayPopup() {
        Point location = MouseInfo.getPointerInfo().getLocation();
        trayPopupMenu.setLightWeightPopupEnabled(false);
        trayPopupMenu.setLocation(location.x, location.y);
        trayPopupMenu.setInvoker(trayPopupMenu);
        trayPopupMenu.setVisible(true);
    }

    /**
     * Returns null when no participant is targeted; otherwise it refreshes the item states for
     * popupUser before handing the menu out.
     */
    final JPopupMenu getUserPopup() {
        if (null == popupUser) {
            return null;
        }
        updateUserMenu();
        return userMenu;
    }

    /**
     * Persists the choice at once; playClip reads the field on each call, so the change applies to
     * the next sound.
     */
    private void setSoundEffectsMode(int mode) {
        soundEffectsMode = mode;
        prefs.putInt("SoundEffects", mode);
    }

    /**
     * Clips load from the images resource folder; a missing resource is logged to stderr and
     * yields null.
     */
    private static AudioClip loadAudioClip(String name) {
        URL resource = melmeRix.class.getResource("/melmerix/images/" + name);
        if (null == resource) {
            System.err.println("resource load failed: " + name);
        }
        return (null == resource) ? null : Applet.newAudioClip(resource);
    }

    /**
     * Plays a clip according to the sound mode; a null clip, which callers pass when that sound is
     * switched off, plays nothing.
     */
    private void playClip(AudioClip clip) {
        if (null == clip) {
            return;
        }
        // Muted output silences every clip whatever the sound mode.
        if (audioOutMuted) {
            return;
        }
        // mode 2 always plays, mode 1 only while the microphone is off
        if (2 == soundEffectsMode || 1 == soundEffectsMode && !micActive) {
            clip.play();
        }
    }

    /**
     * Besides syncing the volume sliders with the native levels, this shows a received screencast
     * whose display was deferred on Mac by onConfigure, unless onScreencastData cleared the flag
     * first.
     */
    final void refreshMicLevels() {
        if (screencastPending) {
            screencastPending = false;
            if (!screencasting && null != screencastSender) {
                tabs.showScreencast(screencastSender);
            }
        }
        if (melmeRix.audioDisabled) {
            return;
        }
        // The native call packs the microphone level into bits 0 to 7 and the speaker level into
        // bits 16 to 23. Example: 0x00C80040 gives microphone 64 and speaker 200.
        int levels = NativeLibrary.getLevels();
        int mic = levels & 0xff;
        int speaker = levels >> 16 & 0xff;
        // Only a change from the last known level is applied, and setInputGainLevel records a
        // level before setting it, so a level chosen on the slider is not written back to it.
        if (mic != lastMicLevel) {
            lastMicLevel = mic;
            VoicePanel voice = userPanel;
            int value = lastMicLevel;
            if (value != voice.micLevel) {
                // A level of 255 is not applied; the microphone slider is disabled instead.
                if (value >= 0 && value < 255) {
                    voice.micLevel = value;
                    voice.micSlider.setValue(value);
                } else {
                    voice.micSlider.setEnabled(false);
                }
            }
        }
        if (speaker != lastSpeakerLevel) {
            lastSpeakerLevel = speaker;
            VoicePanel voice = userPanel;
            int value = lastSpeakerLevel;
            if (value != voice.speakerLevel) {
                // A speaker level of 255 disables the speaker slider and ends the method.
                if (value < 0 || value >= 255) {
                    voice.speakerSlider.setEnabled(false);
                    return;
                }
                voice.speakerLevel = value;
                voice.speakerSlider.setValue(value);
            }
        }
    }

    /**
     * Persists the mode and checks the matching radio item. Turning global on starts the polling
     * timer if it is idle; turning it off leaves the timer to updatePressHold, which stops it on
     * its next run.
     */
    private void setPressHoldGlobal(boolean value) {
        pressHoldGlobal = value;
        prefs.putBoolean("pressholdglobal", pressHoldGlobal);
        if (pressHoldGlobal) {
            if (!pressHoldTimer.isRunning()) {
                pressHoldTimer.start();
            }
            holdGlobalItem.setSelected(true);
            // Global mode drops the left or right distinction: a sided key is set again with
            // unknown location, and that call comes back here once with nothing left to change.
            if (pressHoldLocation != KeyEvent.KEY_LOCATION_UNKNOWN) {
                setPressHoldKey(pressHoldKey, KeyEvent.KEY_LOCATION_UNKNOWN);
            }
        } else {
            holdApplicationOnly.setSelected(true);
        }
        // On Mac the sided items are unavailable in global mode, matching setPressHoldKey forcing
        // the location to unknown there.
        if (melmeRix.isMac) {
            holdLeftShiftItem.setEnabled(!pressHoldGlobal);
            holdRightShiftItem.setEnabled(!pressHoldGlobal);
            holdLeftCtrlItem.setEnabled(!pressHoldGlobal);
            holdRightCtrlItem.setEnabled(!pressHoldGlobal);
        }
    }

    /**
     * Polls the native key state for global press-and-hold. It stops pressHoldTimer itself when
     * global mode is off or no key is chosen, and does nothing while disconnected.
     */
    final void updatePressHold() {
        if (!connected) {
            return;
        }
        if (!pressHoldGlobal || pressHoldMode <= 0) {
            pressHoldTimer.stop();
            return;
        }
        boolean pressed = false;
        if (melmeRix.isWindows || melmeRix.isMac) {
            pressed = NativeLibrary.isKeyPressed(pressHoldMode);
        }
        // Reacts only to edges: a press starts talk once when nothing blocks it, a release ends
        // it, and an unchanged state sends nothing.
        if (!keyHeld && !talkBlocked && !latched && pressed) {
            keyHeld = true;
            updateTalkState();
        } else if (keyHeld && !pressed) {
            keyHeld = false;
            updateTalkState();
        }
    }

    /**
     * Abandons any earlier fetch by detaching its listener, remembers where the menu should
     * appear, and starts fetching the cached list for this client; showCachedPresentations
     * receives the reply.
     */
    final void showCachedMenu(Component component, int x, int y) {
        if (null != pendingDownload) {
            pendingDownload.listener = null;
        }
        presentationComponent = component;
        presentationX = x;
        presentationY = y;
        String url = serverHost + "?op=cachedpres&client=" + Integer.toHexString(clientId);
        pendingDownload = new UrlFetcher(url, downloadHandler);
    }

    private void showInfo(String text) {
        JOptionPane.showMessageDialog(this, text, appTitle, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The reply is read as groups of four CRLF-separated rows: a URL-encoded title whose tabs
     * become a dash with spaces, then three rows joined by CRLF and given to the item's listener.
     * Example: nine rows give two items and the ninth row is ignored; fewer than four rows show an
     * info message instead.
     */
    final void showCachedPresentations(String data) {
        String[] rows = (null == data) ? new String[0] : data.split("\r\n");
        int length = rows.length / 4;
        if (0 == length) {
            showInfo(melmeRix.getString("No_cached_presentations_found"));
            return;
        }
        cachedPresentationsMenu.removeAll();
        try {
            for (int i = 0; i < length; i++) {
                int base = i * 4;
                String title = URLDecoder.decode(rows[base], "utf-8")
                        .replace("\t", " - ");
                String panel = rows[base + 1] + "\r\n" + rows[base + 2] + "\r\n" + rows[base + 3];
                JMenuItem menuItem = new JMenuItem(title);
                menuItem.addActionListener(new CachedPresentationListener(this, panel));
                cachedPresentationsMenu.add(menuItem);
            }
            // Any decode or display failure is printed, leaving the items added so far in a menu
            // that is not shown.
            cachedPresentationsMenu.show(presentationComponent, presentationX, presentationY);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps on the calling thread; an interrupt is swallowed and simply ends the pause early.
     */
    public static void pause(int msec) {
        try {
            Thread.sleep(msec);
        } catch (Throwable ex) {
        }
    }

    /**
     * Handles an upload result, where null text means the upload failed. Id 0 loads an image into
     * the whiteboard; id 1 loads slides into both the browser and the whiteboard and shows slide 1
     * on whichever is in front, the browser being tab 0.
     */
    public final void handleMessage(int id, String text) {
        if (text == null) {
            JOptionPane.showMessageDialog(this, melmeRix.getString("Upload_error"), appTitle, JOptionPane.ERROR_MESSAGE);
            return;
        }
        switch (id) {
        case 0:
            whiteboardHandler.loadImage(text);
            break;
        case 1:
            browserPanel.populateSlides(text);
            whiteboardHandler.populateSlides(text);
            if (tabs.tabs.getSelectedIndex() > 0) {
                whiteboardHandler.showPage(1);
                return;
            }
            browserPanel.showSlide(1);
            return;
        default:
            break;
        }
    }

    /**
     * Sends a new status word only when the typing state actually changes.
     */
    final void setTyping(boolean value) {
        if (value != typing) {
            typing = value;
            updateTalkState();
        }
    }

    /**
     * Derives the talking state and sends our status word on every call, even when nothing
     * changed. Bits: 2048 while talking, 0x400 while recording, 0x10 while typing,
     * 0x200000 when away, 0x80000 during synchronized browsing.
     */
    final void updateTalkState() {
        // Example: latched with talkBlocked false gives talking true; once talkBlocked is set,
        // neither a held key nor a latch can make talking true.
        talking = !talkBlocked && (keyHeld || latched);
        // The microphone stops as soon as talk ends, before the status word goes out.
        if (micActive && !talking) {
            stopTalking();
        }
        boolean away = this.away;
        int flags = 0;
        if (talking) {
            flags = 2048;
            away = false;
        }
        if (recording) {
            // Every bit starts clear and each bit is distinct, so XOR acts as OR here. Example:
            // talking while recording gives 2048 ^ 0x400 = 0xC00.
            flags ^= 0x400;
        }
        if (typing) {
            flags ^= 0x10;
            away = false;
        }
        // Talking or typing has already cleared away for this word, and the stored state below
        // follows it.
        if (away) {
            flags ^= 0x200000;
        }
        // this.away is assigned before setAwayState runs, so that method only updates the menu
        // checks and does not call back into updateTalkState.
        if (this.away != away) {
            this.away = away;
            setAwayState(this.away);
        }
        if (syncBrowsing) {
            flags ^= 0x80000;
        }
        client.sendStatus(clientId, flags);
    }

    /**
     * Passes a named page and its bytes straight to the protocol object.
     */
    final void sendRequest(String name, byte[] data) {
        client.sendPage(name, data);
    }

    /**
     * Creates the upload dialog once and centers it over the tabs. Example: tabs at x 400 and 800
     * wide with a dialog 300 wide give x = 400 + 400 - 150 = 650.
     */
    private void centerUploadDialog() {
        if (uploadDialog == null) {
            uploadDialog = new UploadDialog(this, true);
        }
        Rectangle bounds = uploadDialog.getBounds();
        Point location = tabs.getLocationOnScreen();
        bounds.x = location.x + tabs.getWidth() / 2 - bounds.width / 2;
        bounds.y = location.y + tabs.getHeight() / 2 - bounds.height / 2;
        uploadDialog.setBounds(bounds);
    }

    /**
     * The file chooser and direct opening both go through the same centered upload dialog.
     */
    public final void chooseFile(int handler) {
        centerUploadDialog();
        uploadDialog.chooseFile(handler);
    }

    public final void openDocument(File file, int addDeleteMark) {
        centerUploadDialog();
        uploadDialog.upload(file, 0);
    }

    /**
     * Width in pixels of the public chat tab's vertical scrollbar.
     */
    final int getScrollbarWidth() {
        return chatPanel.defaultTab.scrollPane.getVerticalScrollBar().getWidth();
    }

    /**
     * Null, empty or done in any letter case hides the label instead of showing text.
     */
    final void setStatusText(String text) {
        if (text == null || 0 == text.length() || 0 == text.compareToIgnoreCase("done")) {
            statusLabel.setVisible(false);
        } else {
            statusLabel.setText(text);
            statusLabel.setVisible(true);
        }
    }

    /**
     * On Mac a MacApplication is created each time a menu bar is installed, before the superclass
     * sets the bar.
     */
    @Override
    public void setJMenuBar(JMenuBar menubar) {
        if (melmeRix.isMac) {
            int size = menubar.getMenuCount();
            for (int i = 0; i < size; i++) {
                menubar.getMenu(i);
            }
            new MacApplication();
        }
        super.setJMenuBar(menubar);
    }

    /**
     * Layout 0 puts chat at the top of the side split and the tabs on the right, so chat's share
     * is measured from the top and the tabs' share from the right: tabsPercent 60 puts the main
     * divider at 0.4. The other layout has chat on the right and the tabs on top, so the formulas
     * swap: chatPercent 30 puts the side divider at 0.7.
     */
    final void updateSplitLayout() {
        if (melmeRix.layout == 0) {
            sideSplit.setDividerLocation(melmeRix.chatPercent / 100.0);
            mainSplit.setDividerLocation((100 - melmeRix.tabsPercent) / 100.0);
        } else {
            sideSplit.setDividerLocation((100 - melmeRix.chatPercent) / 100.0);
            mainSplit.setDividerLocation(melmeRix.tabsPercent / 100.0);
        }
    }

    /**
     * The dialog is skipped when the stored name passes LoginDialog.isValidUserName and a password
     * exists, which counts as result 1. Result 0 disconnects; 1 schedules connecting if both
     * credentials are set and disconnects otherwise; any other value, such as the 2 that
     * disconnect writes, does nothing.
     */
    final void showLoginDialog() {
        int result = 1;
        if (!LoginDialog.isValidUserName(melmeRix.user) || null == melmeRix.password) {
            if (null == loginDialog) {
                loginDialog = new LoginDialog(this, true);
            }
            LoginDialog dialog = this.loginDialog;
            dialog.setLocationRelativeTo(dialog.getParent());
            dialog.setVisible(true);
            result = dialog.confirmed;
        }
        if (result == 0) {
            disconnect();
        } else if (1 == result) {
            try {
                if (melmeRix.user != null && melmeRix.password != null) {
                    scheduleReconnect();
                    return;
                }
            } catch (Throwable ex) {
            }
            disconnect();
        }
    }

    final void updateBrowserNav(boolean back, boolean forward) {
        forwardItem.setEnabled(back);
        backItem.setEnabled(forward);
    }

    /**
     * Drops the current connection without touching the UI. If the socket is still open, packet 9
     * goes out before close. attemptConnect calls this first so each try starts from a fresh
     * thread.
     */
    private void disconnectInternal() {
        connected = false;
        levelPollTimer.stop();
        if (pendingConnection != null) {
            if (pendingConnection.isOpen()) {
                client.sendPacket(9, 0, null, 0, 0);
            }
            pendingConnection.close();
            pendingConnection = null;
        }
    }

    /**
     * Full shutdown, not a dropped connection: the frame is disposed and IconUpdateTask is queued.
     * The microphone is stopped first so native capture ends before the screencast, playback and
     * recorder are torn down.
     */
    public final void disconnect() {
        if (micActive) {
            micActive = false;
            updateAudioState();
        }
        if (screencasting) {
            stopScreencast(false, false);
        }
        if (null != screencastSender) {
            endScreencast();
        }
        if (null != videoWindow && videoWindow.active) {
            videoWindow.stopPlayback();
        }
        if (recording) {
            recording = false;
            recordingPaused = false;
            recorder.close();
            recordStart = 0L;
        }
        // Tray failures are ignored so the rest of the shutdown still runs.
        try {
            if (systemTray != null && trayIcon != null) {
                systemTray.remove(trayIcon);
                trayIcon = null;
            }
        } catch (Throwable ex) {
        }
        // Removes the application-wide key listener that the constructor installed.
        if (awtListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(awtListener);
        }
        browserPanel.close();
        if (null != levelPollTimer) {
            levelPollTimer.stop();
        }
        if (null != connectTimer) {
            connectTimer.stop();
        }
        // Marks any open login dialog with result 2 before hiding it; showLoginDialog neither
        // disconnects nor reconnects on that value, so closing it here does not start another
        // shutdown or connection.
        if (null != loginDialog) {
            loginDialog.confirmed = 2;
            loginDialog.setVisible(false);
            loginDialog = null;
        }
        disconnectInternal();
        if (isVisible()) {
            setVisible(false);
        }
        // IconUpdateTask goes after dispose so it runs once the events already pending on the event
        // thread have been handled.
        dispose();
        SwingUtilities.invokeLater(new IconUpdateTask(this, this));
    }

    /**
     * Starts a fresh round of connection attempts: closes and empties the approval dialog, resets
     * the label and attempt count, and marks the frame disconnected before starting connectTimer.
     */
    private void scheduleReconnect() {
        if (approvalDialog != null) {
            approvalDialog.approvalModel.clear();
            approvalDialog.setVisible(false);
        }
        connectingLabel.setText(melmeRix.getString("Connecting"));
        connectAttempts = 0;
        connected = false;
        if (connectTimer == null) {
            // Example: Math.random() of 0.4 gives 20000 + 2000 = 22000 ms between tries. The timer
            // is reused afterwards, so the delay is chosen once per frame, and the 1 ms initial
            // delay makes the first try almost immediate.
            int reconnectDelay = 20000 + (int) (5000.0 * Math.random());
            connectTimer = new Timer(reconnectDelay, new DeferredEventListener(this));
            connectTimer.setInitialDelay(1);
        }
        connectTimer.start();
    }

    /**
     * Each call drops the previous connection. Tries one to five start a new ConnectionThread and
     * show the attempt number; the sixth stops the timer and turns the dialog into a retry form.
     */
    final void attemptConnect() {
        disconnectInternal();
        if (++connectAttempts <= 5) {
            ConnectingDialog connectingDialog = this.reconnectDialog;
            connectingDialog.countLabel.setVisible(true);
            connectingDialog.countLabel.setText("" + connectAttempts);
            this.reconnectDialog.reset();
            pendingConnection = new ConnectionThread(melmeRix.server, this);
            connection = pendingConnection;
            pendingConnection.start();
            // Only the call that first opens the dialog reaches the check below, once setVisible
            // returns; later tries find it visible and only refresh the count.
            if (!reconnectDialog.isVisible()) {
                reconnectDialog.reset();
                ConnectingDialog dialog = reconnectDialog;
                dialog.setLocationRelativeTo(dialog.getParent());
                dialog.setVisible(true);
                // When the dialog closes without a connected and approved session, the cancelled
                // flag restarts the attempts and anything else shuts the frame down.
                if (!connected || !approved) {
                    if (reconnectDialog.cancelled) {
                        scheduleReconnect();
                        return;
                    }
                    disconnect();
                }
            }
            return;
        }
        // Past five tries: the timer stops and the dialog offers the retry button as its default.
        connectTimer.stop();
        ConnectingDialog connectingDialog = this.reconnectDialog;
        connectingDialog.cancelled = false;
        connectingDialog.retryButton.setVisible(true);
        connectingDialog.getRootPane().setDefaultButton(connectingDialog.retryButton);
        connectingDialog.messageLabel.setText(melmeRix.getString("Connection_failed."));
        connectingDialog.countLabel.setVisible(false);
    }

    /**
     * Called on every move and resize; the constructor reads these four keys back on the next
     * start.
     */
    final void saveWindowBounds() {
        Rectangle bounds = getBounds();
        prefs.putInt("posTop", bounds.y);
        prefs.putInt("posLeft", bounds.x);
        prefs.putInt("posWidth", bounds.width);
        prefs.putInt("posHeight", bounds.height);
    }

    /**
     * Persists the talk key and location, checks the matching item, sets the hint text and picks
     * the native mode number. Key 0, which the Disabled item passes, falls to the default branch
     * with mode 0.
     */
    final void setPressHoldKey(int key, int location) {
        if (key == pressHoldKey && location == pressHoldLocation) {
            return;
        }
        // On Mac global mode cannot tell left from right, so the location is forced to unknown
        // before it is saved.
        if (melmeRix.isMac && pressHoldGlobal && location != KeyEvent.KEY_LOCATION_UNKNOWN) {
            location = KeyEvent.KEY_LOCATION_UNKNOWN;
        }
        pressHoldKey = key;
        pressHoldLocation = location;
        prefs.putInt("pressholdkey", pressHoldKey);
        prefs.putInt("pressholdlocation", pressHoldLocation);
        String tip;
        // Mode numbers: Ctrl 1, left Ctrl 2, right Ctrl 3, Shift 4, left Shift 5, right Shift 6.
        // Example: VK_SHIFT with KEY_LOCATION_RIGHT gives mode 6.
        switch (pressHoldKey) {
        case KeyEvent.VK_SHIFT:
            switch (pressHoldLocation) {
            case KeyEvent.KEY_LOCATION_LEFT:
                holdLeftShiftItem.setSelected(true);
                tip = melmeRix.getString("Press_and_hold_Left_Shift_key_to_talk");
                pressHoldMode = 5;
                break;
            case KeyEvent.KEY_LOCATION_RIGHT:
                holdRightShiftItem.setSelected(true);
                tip = melmeRix.getString("Press_and_hold_Right_Shift_key_to_talk");
                pressHoldMode = 6;
                break;
            default:
                holdShiftItem.setSelected(true);
                tip = melmeRix.getString("Press_and_hold_Shift_key_to_talk");
                pressHoldMode = 4;
                break;
            }
            break;
        case KeyEvent.VK_CONTROL:
            switch (pressHoldLocation) {
            case KeyEvent.KEY_LOCATION_LEFT:
                tip = melmeRix.getString("Press_and_hold_Left_Ctrl_key_to_talk");
                holdLeftCtrlItem.setSelected(true);
                pressHoldMode = 2;
                break;
            case KeyEvent.KEY_LOCATION_RIGHT:
                tip = melmeRix.getString("Press_and_hold_Right_Ctrl_key_to_talk");
                holdRightCtrlItem.setSelected(true);
                pressHoldMode = 3;
                break;
            default:
                pressHoldMode = 1;
                tip = melmeRix.getString("Press_and_hold_Ctrl_key_to_talk");
                holdCtrlItem.setSelected(true);
                break;
            }
            break;
        default:
            holdDisabledItem.setSelected(true);
            tip = melmeRix.getString("Click_microphone_button_to_talk");
            pressHoldMode = 0;
            break;
        }
        userPanel.hintLabel.setText(tip);
        // Applying global mode again restarts pressHoldTimer, which updatePressHold may have
        // stopped while no key was chosen.
        if (pressHoldMode > 0 && pressHoldGlobal) {
            setPressHoldGlobal(pressHoldGlobal);
        }
    }

    /**
     * Handles the talk key from key events inside the application when global mode is off. An
     * event matches on key code; its location must equal the chosen one unless the choice is
     * unknown or the event reports an unknown or standard location. Repeated presses while the key
     * is held change nothing.
     */
    final void handleKeyEvent(KeyEvent e) {
        if (!pressHoldGlobal && pressHoldKey > 0 && e.getKeyCode() == pressHoldKey
                && (pressHoldLocation == KeyEvent.KEY_LOCATION_UNKNOWN
                    || pressHoldLocation == e.getKeyLocation()
                    || KeyEvent.KEY_LOCATION_UNKNOWN == e.getKeyLocation()
                    || KeyEvent.KEY_LOCATION_STANDARD == e.getKeyLocation())) {
            if (!keyHeld && !talkBlocked && !latched && KeyEvent.KEY_PRESSED == e.getID()) {
                keyHeld = true;
                updateTalkState();
                return;
            }
            if (keyHeld && KeyEvent.KEY_RELEASED == e.getID()) {
                keyHeld = false;
                updateTalkState();
            }
        }
    }

    /**
     * Keeps the menu item, tray item and mute button in step, tells the native layer, and hides an
     * idle video window when muting; a playing one stays visible.
     */
    final void setAudioOutMuted(boolean value) {
        if (value != audioOutMuted) {
            audioOutMuted = value;
            muteOutMenuItem.setSelected(value);
            muteOutPopupItem.setSelected(value);
            userPanel.muteButton.setSelected(value);
            NativeLibrary.setOutputMuted(audioOutMuted);
            if (null != videoWindow) {
                videoWindow.muted = audioOutMuted;
                if (videoWindow.muted && !videoWindow.playing) {
                    videoWindow.setVisible(false);
                }
            }
            updateTrayIcon();
        }
    }

    /**
     * Builds a form-encoded query for the server's text log and loads it as a POST in the browser
     * tab. Without clear it first asks the search dialog and stops if that closes unconfirmed;
     * with clear it adds d=1 and skips the dialog.
     */
    private void showTextLog(boolean clear) {
        if (!browserEnabled) {
            return;
        }
        TextLogSearchDialog dialog = null;
        if (!clear) {
            dialog = new TextLogSearchDialog(this, true);
            dialog.setVisible(true);
            if (!dialog.close_flag) {
                return;
            }
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // bias is the local offset from UTC in minutes with the sign flipped. Example: UTC+2
            // with no daylight saving gives -(7200000 + 0) / 60000 = -120.
            int bias = -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
            String query = "op=blog&bias=" + bias + "&client=" + Integer.toHexString(clientId);
            if (clear) {
                query = query + "&d=1";
            } else if (!dialog.entireLogRadio.isSelected()) {
                int match = dialog.matchCaseBox.isSelected() ? 1 : 0;
                StringBuilder builder = new StringBuilder().append("&match=").append(match).append("&search=");
                query = query.concat(builder.append(URLEncoder.encode(dialog.searchField.getText(), "UTF-8")).toString());
            }
            // The ^ prefix is the same one loadPage and the online help use for server pages.
            String url = "^" + serverHost;
            byte[] header = "Content-Type: application/x-www-form-urlencoded\r\n".getBytes("US-ASCII");
            byte[] body = query.getBytes("US-ASCII");
            // header and body are each terminated by a zero byte
            byte[] post = new byte[header.length + body.length + 2];
            System.arraycopy(header, 0, post, 0, header.length);
            post[header.length] = 0;
            System.arraycopy(body, 0, post, header.length + 1, body.length);
            post[header.length + 1 + body.length] = 0;
            tabs.selectTab(browserPanel);
            browserPanel.load(url, post);
        } catch (Throwable ex) {
        }
    }

    /**
     * Syncs both away checks and, only on a real change, stores the state and resends the status
     * word.
     */
    private void setAwayState(boolean value) {
        awayMenuItem.setSelected(value);
        awayPopupItem.setSelected(value);
        if (value != away) {
            away = value;
            updateTalkState();
        }
    }

    /**
     * Latching on is limited to once per second; a rejected attempt unchecks every latch control
     * and keeps the state. Unlatching is not limited.
     */
    final void setLatched(boolean value) {
        if (value == latched) {
            return;
        }
        if (value && !allowAction(latchMenuItem, 1000, System.currentTimeMillis())) {
            latchMenuItem.setSelected(false);
            latchPopupItem.setSelected(false);
            userPanel.setTalkSelected(false);
            return;
        }
        latched = value;
        latchMenuItem.setSelected(value);
        latchPopupItem.setSelected(value);
        userPanel.setTalkSelected(value);
        latchedLabel.setEnabled(latched);
        updateTalkState();
    }

    /**
     * Sends our poll, shows a live results panel in a scroll pane, pins every participant whose
     * active flag is set and switches the user list to its unknown mode. pollId 1 marks the poll
     * as ours and open.
     */
    public final void sendPoll(ByteBuffer poll) {
        client.sendPoll(poll.array(), 0, poll.position());
        pollPanel = new PollResultsPanel();
        pollData = NameList.parse(poll.array(), 0, poll.position());
        pollPanel.setResults(pollData, true);
        JScrollPane pane = new JScrollPane(pollPanel);
        tabs.showPoll(pane);
        Iterator it = users.values().iterator();
        while (it.hasNext()) {
            Participant participant = (Participant) it.next();
            participant.pinned = participant.active;
        }
        userPanel.setUnknownMode(true);
        pollId = 1;
        newPollItem.setText("Close Poll");
        if (recording && !recordingPaused) {
            recorder.addPoll(pollData);
        }
    }

    /**
     * A null buffer closes the open poll on the server and locally; otherwise the updated results
     * go out and into any live recording.
     */
    public final void onPollUpdate(ByteBuffer buffer, NameList names) {
        if (null == buffer) {
            client.closePoll();
            clearPoll();
            return;
        }
        client.sendPollResults(buffer.array(), 0, buffer.position());
        if (recording && !recordingPaused) {
            recorder.addPoll(names);
        }
    }

    /**
     * Does nothing when no poll is open; otherwise discards the panel and data, restores the menu
     * text and list mode, and records an empty poll.
     */
    private void clearPoll() {
        if (pollId >= 0) {
            pollPanel = null;
            pollData = null;
            tabs.showPoll(null);
            pollId = -1;
            newPollItem.setText("New Poll");
            userPanel.setUnknownMode(false);
            if (recording && !recordingPaused) {
                recorder.addPoll(null);
            }
        }
    }

    /**
     * Votes for the answer at this offset in the poll whose id is stored.
     */
    public final void sendPollAnswer(int offset) {
        client.sendVote(offset, pollId);
    }

    /**
     * Type 1 shows a poll from someone else, 2 tallies one vote on our own poll, 3 shows final
     * results, and 4 closes the poll; other types are ignored.
     */
    public final void onPollEvent(int type, int userId, int pollId, int offset, NameList names) {
        switch (type) {
        case 1: {
            clearPoll();
            this.pollId = pollId;
            PollAnswersPanel panel = new PollAnswersPanel();
            panel.poll = names;
            // count ends up as the index of the last answer
            for (int i = 0; i < panel.poll.names.length && null != panel.poll.names[i]; i++) {
                panel.count = i;
            }
            // Example: names title, A, B, null gives count 2 and an array of three, with the two
            // answers at indexes 1 and 2 and index 0 left empty.
            panel.answerButtons = new AbstractButton[panel.count + 1];
            PanelEnableListener answerListener = new PanelEnableListener(panel);
            // Only the first character of the title decides whether the panel is laid out right to
            // left.
            boolean isRightToLeft = Bidi.requiresBidi(panel.poll.names[0].toCharArray(), 0, 1);
            panel.titleLabel.setText(PollAnswersPanel.wrapHtml(panel.poll.names[0], "h2"));
            for (int i = 1; i < panel.poll.names.length && null != panel.poll.names[i]; i++) {
                AbstractButton checkBox = new JCheckBox(PollAnswersPanel.wrapHtml(panel.poll.names[i], "p"));
                checkBox.addActionListener(answerListener);
                checkBox.setOpaque(false);
                panel.buttonGroup.add(checkBox);
                panel.add(checkBox, i + 1);
                panel.answerButtons[i] = checkBox;
            }
            if (isRightToLeft) {
                panel.buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
                panel.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            }
            tabs.showPoll(panel);
            newPollItem.setText("Close Poll");
            if (recording && !recordingPaused) {
                recorder.addPoll(names);
                return;
            }
            break;
        }
        case 2:
            // Votes are tallied only for a poll we started; an unknown voter is skipped and the
            // vote is not counted.
            if (pollData != null) {
                Participant participant = getParticipant(userId);
                if (participant != null) {
                    participant.pinned = true;
                    PollResultsPanel results = pollPanel;
                    // Appends the voter to that answer's label, with a comma once it already has a
                    // vote. Example: at count 0 the label becomes Ann, and at count 1 it becomes
                    // Ann, Bob.
                    results.voteLabels[offset].setText(results.voteLabels[offset].getText()
                            + (results.results.values[offset] > 0 ? ", " : "") + participant.name);
                    results.results.values[offset]++;
                    results.refreshBars();
                    userPanel.listModel.refresh();
                }
                return;
            }
            break;
        case 3: {
            PollResultsPanel panel = new PollResultsPanel();
            panel.setResults(names, false);
            tabs.showPoll(panel);
            if (recording && !recordingPaused) {
                recorder.addPoll(names);
                return;
            }
            break;
        }
        case 4:
            clearPoll();
            break;
        default:
            break;
        }
    }

    /**
     * Creates every component before wiring, and sets the menu bar before pack. The language items
     * share languageGroup and the talk-key items use talkKeyGroup, so each set is exclusive.
     */
    private void buildMenus() {
        popupGroup = new ButtonGroup();
        userMenu = new JPopupMenu();
        sendTextItem = new JMenuItem();
        sendPageItem = new JMenuItem();
        separator11 = new JSeparator();
        giveMicItem = new JMenuItem();
        removeQueueItem = new JMenuItem();
        disconnectUserItem = new JMenuItem();
        muteAudioUserItem = new JCheckBoxMenuItem();
        muteTextUserItem = new JCheckBoxMenuItem();
        separator12 = new JSeparator();
        volumeLowerItem = new JMenuItem();
        volumeRaiseItem = new JMenuItem();
        separator10 = new JSeparator();
        wbNoPermRadio = new JRadioButtonMenuItem();
        wbDrawRadio = new JRadioButtonMenuItem();
        wbDrawClearRadio = new JRadioButtonMenuItem();
        wbDrawClearLoadRadio = new JRadioButtonMenuItem();
        separator9 = new JSeparator();
        promoteItem = new JMenuItem();
        banishItem = new JMenuItem();
        talkKeyGroup = new ButtonGroup();
        talkLocationGroup = new ButtonGroup();
        soundGroup = new ButtonGroup();
        languageGroup = new ButtonGroup();
        cachedPresentationsMenu = new JPopupMenu();
        trayPopupMenu = new JPopupMenu();
        awayPopupItem = new JCheckBoxMenuItem();
        latchPopupItem = new JCheckBoxMenuItem();
        muteOutPopupItem = new JCheckBoxMenuItem();
        endScreencastItem = new JMenuItem();
        separator2 = new JSeparator();
        cancelItem = new JMenuItem();
        separator8 = new JSeparator();
        exitPopupItem = new JMenuItem();
        mainSplit = new JSplitPane();
        sideSplit = new JSplitPane();
        userPanel = new VoicePanel();
        chatPanel = new ChatPanel();
        tabs = new TabsPanel();
        statusPanel = new JPanel();
        participantsLabel = new JLabel();
        connectingLabel = new JLabel();
        latchedLabel = new JLabel();
        recordingLabel = new JLabel();
        lockedLabel = new JLabel();
        muteTextLabel = new JLabel();
        muteAudioLabel = new JLabel();
        syncBrowseLabel = new JLabel();
        modTextLabel = new JLabel();
        statusLabel = new JLabel();
        screencastToolbar = new JToolBar();
        screencastButton = new JToggleButton();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        recordItem = new JCheckBoxMenuItem();
        pauseRecordItem = new JCheckBoxMenuItem();
        awayMenuItem = new JCheckBoxMenuItem();
        muteOutMenuItem = new JCheckBoxMenuItem();
        latchMenuItem = new JCheckBoxMenuItem();
        pressHoldMenu = new JMenu();
        holdCtrlItem = new JRadioButtonMenuItem();
        holdLeftCtrlItem = new JRadioButtonMenuItem();
        holdRightCtrlItem = new JRadioButtonMenuItem();
        holdShiftItem = new JRadioButtonMenuItem();
        holdLeftShiftItem = new JRadioButtonMenuItem();
        holdRightShiftItem = new JRadioButtonMenuItem();
        holdDisabledItem = new JRadioButtonMenuItem();
        separator13 = new JSeparator();
        holdGlobalItem = new JRadioButtonMenuItem();
        holdApplicationOnly = new JRadioButtonMenuItem();
        soundEffectsMenu = new JMenu();
        soundAlwaysRadio = new JRadioButtonMenuItem();
        soundWhenAwayRadio = new JRadioButtonMenuItem();
        soundNeverRadio = new JRadioButtonMenuItem();
        separator4 = new JSeparator();
        soundMicOnItem = new JCheckBoxMenuItem();
        soundMicLostItem = new JCheckBoxMenuItem();
        soundUnreadItem = new JCheckBoxMenuItem();
        soundUserEnteredItem = new JCheckBoxMenuItem();
        soundUserLeftItem = new JCheckBoxMenuItem();
        textMenu = new JMenu();
        textTimestampItem = new JCheckBoxMenuItem();
        textColorsItem = new JCheckBoxMenuItem();
        textEmoticonsItem = new JCheckBoxMenuItem();
        textTabsItem = new JCheckBoxMenuItem();
        textEnterLeaveItem = new JCheckBoxMenuItem();
        textHighlightItem = new JCheckBoxMenuItem();
        languageMenu = new JMenu();
        langArabic = new JRadioButtonMenuItem();
        langChinese = new JRadioButtonMenuItem();
        langEnglish = new JRadioButtonMenuItem();
        langFrench = new JRadioButtonMenuItem();
        langGerman = new JRadioButtonMenuItem();
        langHebrew = new JRadioButtonMenuItem();
        langHindi = new JRadioButtonMenuItem();
        langHungarian = new JRadioButtonMenuItem();
        langJapanese = new JRadioButtonMenuItem();
        langRussian = new JRadioButtonMenuItem();
        langSpanish = new JRadioButtonMenuItem();
        langTurkish = new JRadioButtonMenuItem();
        separator7 = new JSeparator();
        newLanguageItem = new JMenuItem();
        micVolumeMenuItem = new JMenuItem();
        exitItem = new JMenuItem();
        reconnectItem = new JMenuItem();
        browserMenu = new JMenu();
        homeItem = new JMenuItem();
        stopItem = new JMenuItem();
        reloadItem = new JMenuItem();
        backItem = new JMenuItem();
        forwardItem = new JMenuItem();
        separator6 = new JSeparator();
        openWhiteboardItem = new JMenuItem();
        openPresentationItem = new JMenuItem();
        prevSlideItem = new JMenuItem();
        nextSlideItem = new JMenuItem();
        separator5 = new JSeparator();
        showLogItem = new JMenuItem();
        windowMenu = new JMenu();
        chatConversationsItem = new JMenuItem();
        nextUnreadItem = new JMenuItem();
        chatDisplayItem = new JMenuItem();
        chatSendToItem = new JMenuItem();
        chatTypingItem = new JMenuItem();
        userDisplayItem = new JMenuItem();
        micVolumeItem = new JMenuItem();
        speakerVolumeItem = new JMenuItem();
        browserAddressItem = new JMenuItem();
        browserWindowItem = new JMenuItem();
        moderatorMenu = new JMenu();
        syncBrowseItem = new JCheckBoxMenuItem();
        lockRoomItem = new JCheckBoxMenuItem();
        moderateTextItem = new JCheckBoxMenuItem();
        clearLogItem = new JMenuItem();
        terminateScreencastItem = new JMenuItem();
        newPollItem = new JMenuItem();
        separator1 = new JSeparator();
        takeMicItem = new JMenuItem();
        muteSpeakerItem = new JMenuItem();
        disconnectSpeakerItem = new JMenuItem();
        raiseSpeakerVolumeItem = new JMenuItem();
        lowerSpeakerVolumeItem = new JMenuItem();
        separator3 = new JSeparator();
        clearQueueItem = new JMenuItem();
        muteAllTextItem = new JCheckBoxMenuItem();
        muteAllAudioItem = new JCheckBoxMenuItem();
        disconnectAllItem = new JMenuItem();
        favoritesMenu = new JMenu();
        helpMenu = new JMenu();
        onlineHelpItem = new JMenuItem();
        aboutItem = new JMenuItem();
        // One router receives every action, component and window event registered here.
        ActionRouter router = new ActionRouter(this);
        sendTextItem.setText(melmeRix.getString("Send_text_message"));
        sendTextItem.addActionListener(router);
        userMenu.add(sendTextItem);
        sendPageItem.setText(melmeRix.getString("Send_web_page"));
        sendPageItem.addActionListener(router);
        userMenu.add(sendPageItem);
        userMenu.add(separator11);
        giveMicItem.setText(melmeRix.getString("Give_microphone"));
        giveMicItem.addActionListener(router);
        userMenu.add(giveMicItem);
        removeQueueItem.setText(melmeRix.getString("Remove_from_talk_queue"));
        removeQueueItem.addActionListener(router);
        userMenu.add(removeQueueItem);
        disconnectUserItem.setText(melmeRix.getString("Disconnect"));
        disconnectUserItem.addActionListener(router);
        userMenu.add(disconnectUserItem);
        muteAudioUserItem.setText(melmeRix.getString("Mute_audio"));
        muteAudioUserItem.addActionListener(router);
        userMenu.add(muteAudioUserItem);
        muteTextUserItem.setText(melmeRix.getString("Mute_text"));
        muteTextUserItem.addActionListener(router);
        userMenu.add(muteTextUserItem);
        userMenu.add(separator12);
        volumeLowerItem.setText(melmeRix.getString("Volume_lower"));
        volumeLowerItem.addActionListener(router);
        userMenu.add(volumeLowerItem);
        volumeRaiseItem.setText(melmeRix.getString("Volume_raise"));
        volumeRaiseItem.addActionListener(router);
        userMenu.add(volumeRaiseItem);
        userMenu.add(separator10);
        // The four whiteboard permission radios share popupGroup, so updateUserMenu can keep
        // exactly one selected.
        popupGroup.add(wbNoPermRadio);
        wbNoPermRadio.setText(melmeRix.getString("Whiteboard_no_permissions"));
        wbNoPermRadio.addActionListener(router);
        userMenu.add(wbNoPermRadio);
        popupGroup.add(wbDrawRadio);
        wbDrawRadio.setText(melmeRix.getString("Whiteboard_drawing"));
        wbDrawRadio.addActionListener(router);
        userMenu.add(wbDrawRadio);
        popupGroup.add(wbDrawClearRadio);
        wbDrawClearRadio.setText(melmeRix.getString("Whiteboard_draw_and_clear"));
        wbDrawClearRadio.addActionListener(router);
        userMenu.add(wbDrawClearRadio);
        popupGroup.add(wbDrawClearLoadRadio);
        wbDrawClearLoadRadio.setText(melmeRix.getString("Whiteboard_draw_clear_load"));
        wbDrawClearLoadRadio.addActionListener(router);
        userMenu.add(wbDrawClearLoadRadio);
        userMenu.add(separator9);
        promoteItem.setText(melmeRix.getString("Promote_to_moderator"));
        promoteItem.addActionListener(router);
        userMenu.add(promoteItem);
        banishItem.setText(melmeRix.getString("Banish"));
        banishItem.addActionListener(router);
        userMenu.add(banishItem);
        awayPopupItem.setText("Away");
        awayPopupItem.addActionListener(router);
        trayPopupMenu.add(awayPopupItem);
        latchPopupItem.setText("Latch Talk Button");
        latchPopupItem.addActionListener(router);
        trayPopupMenu.add(latchPopupItem);
        muteOutPopupItem.setText("Mute Audio Output");
        muteOutPopupItem.addActionListener(router);
        trayPopupMenu.add(muteOutPopupItem);
        endScreencastItem.setText("End Screencast");
        endScreencastItem.setEnabled(false);
        endScreencastItem.addActionListener(router);
        trayPopupMenu.add(endScreencastItem);
        trayPopupMenu.add(separator2);
        cancelItem.setText("Cancel");
        trayPopupMenu.add(cancelItem);
        trayPopupMenu.add(separator8);
        exitPopupItem.setText("Exit");
        exitPopupItem.addActionListener(router);
        trayPopupMenu.add(exitPopupItem);
        // Closing does not dispose the frame on its own; disconnect does that.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setBackground(melmeRix.borderColor2);
        setFont(new Font("SansSerif", Font.PLAIN, 12));
        addComponentListener(router);
        addWindowListener(router);
        mainSplit.setDividerLocation(300);
        mainSplit.setDividerSize(4);
        mainSplit.setOrientation((melmeRix.layout == 0) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
        sideSplit.setBackground(getBackground());
        sideSplit.setBorder(null);
        sideSplit.setDividerSize(4);
        sideSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        sideSplit.setResizeWeight(0.5);
        userPanel.setBackground(getBackground());
        userPanel.setBorder(melmeRix.panelBorder);
        sideSplit.setRightComponent(userPanel);
        chatPanel.setBackground(getBackground());
        chatPanel.setBorder(melmeRix.panelBorder);
        sideSplit.setLeftComponent(chatPanel);
        mainSplit.setLeftComponent(sideSplit);
        tabs.setBorder(melmeRix.panelBorder);
        mainSplit.setRightComponent(tabs);
        getContentPane().add(mainSplit, BorderLayout.CENTER);
        statusPanel.setMinimumSize(new Dimension(0, 0));
        statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        participantsLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        participantsLabel.setText("participants");
        participantsLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        statusPanel.add(participantsLabel);
        connectingLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        connectingLabel.setText("Latency: 0ms");
        connectingLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        statusPanel.add(connectingLabel);
        latchedLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        // Status labels start disabled and are enabled while their state is on, as setLatched does
        // for this one.
        latchedLabel.setText(melmeRix.getString("Talk_Latched"));
        latchedLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        latchedLabel.setEnabled(false);
        statusPanel.add(latchedLabel);
        recordingLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        recordingLabel.setText(melmeRix.getString("Recording"));
        recordingLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        recordingLabel.setEnabled(false);
        statusPanel.add(recordingLabel);
        lockedLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        lockedLabel.setText(melmeRix.getString("Locked"));
        lockedLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        lockedLabel.setEnabled(false);
        statusPanel.add(lockedLabel);
        muteTextLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        muteTextLabel.setText(melmeRix.getString("Mute_Text"));
        muteTextLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        muteTextLabel.setEnabled(false);
        statusPanel.add(muteTextLabel);
        muteAudioLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        muteAudioLabel.setText(melmeRix.getString("Mute_Audio"));
        muteAudioLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        muteAudioLabel.setEnabled(false);
        statusPanel.add(muteAudioLabel);
        syncBrowseLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        syncBrowseLabel.setText(melmeRix.getString("Sync_Browse"));
        syncBrowseLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        syncBrowseLabel.setEnabled(false);
        statusPanel.add(syncBrowseLabel);
        modTextLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        modTextLabel.setText(melmeRix.getString("ModText"));
        modTextLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        modTextLabel.setEnabled(false);
        statusPanel.add(modTextLabel);
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        statusLabel.setText("browser status");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        statusPanel.add(statusLabel);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        screencastButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/screencast.png")));
        screencastButton.setText("Screencasting");
        screencastButton.addActionListener(router);
        screencastToolbar.add(screencastButton);
        getContentPane().add(screencastToolbar, BorderLayout.NORTH);
        fileMenu.setMnemonic('F');
        fileMenu.setText(melmeRix.getString("File"));
        recordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.ALT_MASK));
        recordItem.setMnemonic('R');
        recordItem.setText(melmeRix.getString("Record_Presentation"));
        recordItem.addActionListener(router);
        fileMenu.add(recordItem);
        pauseRecordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.ALT_MASK));
        pauseRecordItem.setMnemonic('P');
        pauseRecordItem.setText(melmeRix.getString("Pause_Recording"));
        pauseRecordItem.setEnabled(false);
        pauseRecordItem.addActionListener(router);
        fileMenu.add(pauseRecordItem);
        awayMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
        awayMenuItem.setText(melmeRix.getString("Away"));
        awayMenuItem.addActionListener(router);
        fileMenu.add(awayMenuItem);
        muteOutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
        muteOutMenuItem.setText(melmeRix.getString("Mute_Audio_Output"));
        muteOutMenuItem.addActionListener(router);
        fileMenu.add(muteOutMenuItem);
        latchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_MASK));
        latchMenuItem.setMnemonic('L');
        latchMenuItem.setText(melmeRix.getString("Latch_Talk_Button"));
        latchMenuItem.addActionListener(router);
        fileMenu.add(latchMenuItem);
        pressHoldMenu.setMnemonic('H');
        pressHoldMenu.setText(melmeRix.getString("Press_and_Hold_Talk_Key"));
        talkKeyGroup.add(holdCtrlItem);
        holdCtrlItem.setMnemonic('C');
        holdCtrlItem.setText(melmeRix.getString("Control"));
        holdCtrlItem.addActionListener(router);
        pressHoldMenu.add(holdCtrlItem);
        talkKeyGroup.add(holdLeftCtrlItem);
        holdLeftCtrlItem.setMnemonic('L');
        holdLeftCtrlItem.setText(melmeRix.getString("Left_Control"));
        holdLeftCtrlItem.addActionListener(router);
        pressHoldMenu.add(holdLeftCtrlItem);
        talkKeyGroup.add(holdRightCtrlItem);
        holdRightCtrlItem.setMnemonic('R');
        holdRightCtrlItem.setText(melmeRix.getString("Right_Control"));
        holdRightCtrlItem.addActionListener(router);
        pressHoldMenu.add(holdRightCtrlItem);
        talkKeyGroup.add(holdShiftItem);
        holdShiftItem.setMnemonic('S');
        holdShiftItem.setText(melmeRix.getString("Shift"));
        holdShiftItem.addActionListener(router);
        pressHoldMenu.add(holdShiftItem);
        talkKeyGroup.add(holdLeftShiftItem);
        holdLeftShiftItem.setMnemonic('e');
        holdLeftShiftItem.setText(melmeRix.getString("Left_Shift"));
        holdLeftShiftItem.addActionListener(router);
        pressHoldMenu.add(holdLeftShiftItem);
        talkKeyGroup.add(holdRightShiftItem);
        holdRightShiftItem.setMnemonic('i');
        holdRightShiftItem.setText(melmeRix.getString("Right_Shift"));
        holdRightShiftItem.addActionListener(router);
        pressHoldMenu.add(holdRightShiftItem);
        holdDisabledItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_MASK));
        talkKeyGroup.add(holdDisabledItem);
        holdDisabledItem.setMnemonic('D');
        holdDisabledItem.setText(melmeRix.getString("Disabled"));
        holdDisabledItem.addActionListener(router);
        pressHoldMenu.add(holdDisabledItem);
        pressHoldMenu.add(separator13);
        talkLocationGroup.add(holdGlobalItem);
        holdGlobalItem.setText(melmeRix.getString("Global"));
        holdGlobalItem.addActionListener(router);
        pressHoldMenu.add(holdGlobalItem);
        talkLocationGroup.add(holdApplicationOnly);
        holdApplicationOnly.setText(melmeRix.getString("Application_Only"));
        holdApplicationOnly.addActionListener(router);
        pressHoldMenu.add(holdApplicationOnly);
        fileMenu.add(pressHoldMenu);
        soundEffectsMenu.setText(melmeRix.getString("Sound_Effects"));
        // Always, when not speaking and never map to modes 2, 1 and 0 in the handlers below.
        soundGroup.add(soundAlwaysRadio);
        soundAlwaysRadio.setText(melmeRix.getString("Always_Play_Sounds"));
        soundAlwaysRadio.addActionListener(router);
        soundEffectsMenu.add(soundAlwaysRadio);
        soundGroup.add(soundWhenAwayRadio);
        soundWhenAwayRadio.setText(melmeRix.getString("Play_Sounds_When_I_am_not_Speaking"));
        soundWhenAwayRadio.addActionListener(router);
        soundEffectsMenu.add(soundWhenAwayRadio);
        soundGroup.add(soundNeverRadio);
        soundNeverRadio.setText(melmeRix.getString("Never_Play_Sounds"));
        soundNeverRadio.addActionListener(router);
        soundEffectsMenu.add(soundNeverRadio);
        soundEffectsMenu.add(separator4);
        soundMicOnItem.setText(melmeRix.getString("Microphone_On"));
        soundMicOnItem.addActionListener(router);
        soundEffectsMenu.add(soundMicOnItem);
        soundMicLostItem.setText(melmeRix.getString("Microphone_Lost"));
        soundMicLostItem.addActionListener(router);
        soundEffectsMenu.add(soundMicLostItem);
        soundUnreadItem.setText(melmeRix.getString("Unread_Text_Message"));
        soundUnreadItem.addActionListener(router);
        soundEffectsMenu.add(soundUnreadItem);
        soundUserEnteredItem.setText(melmeRix.getString("User_Entered"));
        soundUserEnteredItem.addActionListener(router);
        soundEffectsMenu.add(soundUserEnteredItem);
        soundUserLeftItem.setText(melmeRix.getString("User_Left"));
        soundUserLeftItem.addActionListener(router);
        soundEffectsMenu.add(soundUserLeftItem);
        fileMenu.add(soundEffectsMenu);
        textMenu.setText(melmeRix.getString("Text_Messaging"));
        textTimestampItem.setText(melmeRix.getString("Timestamp_Messages"));
        textTimestampItem.addActionListener(router);
        textMenu.add(textTimestampItem);
        textColorsItem.setText(melmeRix.getString("Show_Colors"));
        textColorsItem.setActionCommand(melmeRix.getString("Show_Colors"));
        textColorsItem.addActionListener(router);
        textMenu.add(textColorsItem);
        textEmoticonsItem.setText(melmeRix.getString("Show_Emoticons"));
        textEmoticonsItem.setActionCommand(melmeRix.getString("Show_Emoticons"));
        textEmoticonsItem.addActionListener(router);
        textMenu.add(textEmoticonsItem);
        textTabsItem.setText(melmeRix.getString("Use_Tabs_for_Private_Messages"));
        textTabsItem.addActionListener(router);
        textMenu.add(textTabsItem);
        textEnterLeaveItem.setText(melmeRix.getString("Show_Enter_and_Leave_Messages"));
        textEnterLeaveItem.addActionListener(router);
        textMenu.add(textEnterLeaveItem);
        textHighlightItem.setText(melmeRix.getString("Highlight_New_Messages"));
        textHighlightItem.addActionListener(router);
        textMenu.add(textHighlightItem);
        fileMenu.add(textMenu);
        languageMenu.setText(melmeRix.getString("Language"));
        languageGroup.add(langArabic);
        langArabic.setText("Arabic");
        langArabic.addActionListener(router);
        languageMenu.add(langArabic);
        languageGroup.add(langChinese);
        langChinese.setText("Chinese");
        langChinese.addActionListener(router);
        languageMenu.add(langChinese);
        languageGroup.add(langEnglish);
        // English starts selected; the constructor moves the selection when a stored language
        // matches another item.
        langEnglish.setSelected(true);
        langEnglish.setText("English");
        langEnglish.addActionListener(router);
        languageMenu.add(langEnglish);
        languageGroup.add(langFrench);
        langFrench.setText("French");
        langFrench.addActionListener(router);
        languageMenu.add(langFrench);
        languageGroup.add(langGerman);
        langGerman.setText("German");
        langGerman.addActionListener(router);
        languageMenu.add(langGerman);
        languageGroup.add(langHebrew);
        langHebrew.setText("Hebrew");
        langHebrew.addActionListener(router);
        languageMenu.add(langHebrew);
        languageGroup.add(langHindi);
        langHindi.setText("Hindi");
        langHindi.addActionListener(router);
        languageMenu.add(langHindi);
        languageGroup.add(langHungarian);
        langHungarian.setText("Hungarian");
        langHungarian.addActionListener(router);
        languageMenu.add(langHungarian);
        languageGroup.add(langJapanese);
        langJapanese.setText("Japanese");
        langJapanese.addActionListener(router);
        languageMenu.add(langJapanese);
        languageGroup.add(langRussian);
        langRussian.setText("Russian");
        langRussian.addActionListener(router);
        languageMenu.add(langRussian);
        languageGroup.add(langSpanish);
        langSpanish.setText("Spanish");
        langSpanish.addActionListener(router);
        languageMenu.add(langSpanish);
        languageGroup.add(langTurkish);
        langTurkish.setText("Turkish");
        langTurkish.addActionListener(router);
        languageMenu.add(langTurkish);
        languageMenu.add(separator7);
        newLanguageItem.setText("New Language...");
        newLanguageItem.addActionListener(router);
        languageMenu.add(newLanguageItem);
        fileMenu.add(languageMenu);
        micVolumeMenuItem.setText(melmeRix.getString("Microphone_Volume"));
        micVolumeMenuItem.addActionListener(router);
        fileMenu.add(micVolumeMenuItem);
        exitItem.setText(melmeRix.getString("Exit"));
        exitItem.setToolTipText("");
        exitItem.addActionListener(router);
        fileMenu.add(exitItem);
        reconnectItem.setText("reconnect");
        reconnectItem.addActionListener(router);
        fileMenu.add(reconnectItem);
        menuBar.add(fileMenu);
        browserMenu.setMnemonic('B');
        browserMenu.setText(melmeRix.getString("Browser"));
        homeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, KeyEvent.SHIFT_MASK));
        homeItem.setMnemonic('H');
        homeItem.setText(melmeRix.getString("Home"));
        homeItem.addActionListener(router);
        browserMenu.add(homeItem);
        stopItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.ALT_MASK));
        stopItem.setMnemonic('S');
        stopItem.setText(melmeRix.getString("Stop"));
        stopItem.addActionListener(router);
        browserMenu.add(stopItem);
        reloadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        reloadItem.setMnemonic('R');
        reloadItem.setText(melmeRix.getString("Reload"));
        reloadItem.addActionListener(router);
        browserMenu.add(reloadItem);
        backItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK));
        backItem.setMnemonic('B');
        backItem.setText(melmeRix.getString("Go_Back"));
        backItem.addActionListener(router);
        browserMenu.add(backItem);
        forwardItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK));
        forwardItem.setMnemonic('F');
        forwardItem.setText(melmeRix.getString("Go_Forward"));
        forwardItem.addActionListener(router);
        browserMenu.add(forwardItem);
        browserMenu.add(separator6);
        openWhiteboardItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.ALT_MASK));
        openWhiteboardItem.setText(melmeRix.getString("Open_Page_in_Whiteboard"));
        openWhiteboardItem.addActionListener(router);
        browserMenu.add(openWhiteboardItem);
        openPresentationItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
        openPresentationItem.setText(melmeRix.getString("Open_Presentation"));
        openPresentationItem.addActionListener(router);
        browserMenu.add(openPresentationItem);
        prevSlideItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
        prevSlideItem.setText(melmeRix.getString("Previous_Slide"));
        prevSlideItem.setEnabled(false);
        prevSlideItem.addActionListener(router);
        browserMenu.add(prevSlideItem);
        nextSlideItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
        nextSlideItem.setText(melmeRix.getString("Next_Slide"));
        nextSlideItem.setEnabled(false);
        nextSlideItem.addActionListener(router);
        browserMenu.add(nextSlideItem);
        browserMenu.add(separator5);
        showLogItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
        showLogItem.setMnemonic('B');
        showLogItem.setText(melmeRix.getString("Show_Text_Log"));
        showLogItem.addActionListener(router);
        browserMenu.add(showLogItem);
        menuBar.add(browserMenu);
        windowMenu.setMnemonic('W');
        windowMenu.setText(melmeRix.getString("Window"));
        chatConversationsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_MASK));
        chatConversationsItem.setText(melmeRix.getString("Chat_Conversations"));
        chatConversationsItem.addActionListener(router);
        windowMenu.add(chatConversationsItem);
        nextUnreadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.ALT_MASK));
        nextUnreadItem.setText(melmeRix.getString("Chat_Next_Unread_Conversation"));
        nextUnreadItem.addActionListener(router);
        windowMenu.add(nextUnreadItem);
        chatDisplayItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.ALT_MASK));
        chatDisplayItem.setText(melmeRix.getString("Chat_Display"));
        chatDisplayItem.addActionListener(router);
        windowMenu.add(chatDisplayItem);
        chatSendToItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_MASK));
        chatSendToItem.setText(melmeRix.getString("Chat_Send_To"));
        chatSendToItem.addActionListener(router);
        windowMenu.add(chatSendToItem);
        chatTypingItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.ALT_MASK));
        chatTypingItem.setText(melmeRix.getString("Chat_Typing"));
        chatTypingItem.addActionListener(router);
        windowMenu.add(chatTypingItem);
        userDisplayItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.ALT_MASK));
        userDisplayItem.setText(melmeRix.getString("User_Display"));
        userDisplayItem.addActionListener(router);
        windowMenu.add(userDisplayItem);
        micVolumeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, KeyEvent.ALT_MASK));
        micVolumeItem.setText(melmeRix.getString("Microphone_Volume"));
        micVolumeItem.addActionListener(router);
        windowMenu.add(micVolumeItem);
        speakerVolumeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.ALT_MASK));
        speakerVolumeItem.setText(melmeRix.getString("Speaker_Volume"));
        speakerVolumeItem.addActionListener(router);
        windowMenu.add(speakerVolumeItem);
        browserAddressItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_MASK));
        browserAddressItem.setText(melmeRix.getString("Browser_Address"));
        browserAddressItem.addActionListener(router);
        windowMenu.add(browserAddressItem);
        browserWindowItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, KeyEvent.ALT_MASK));
        browserWindowItem.setText(melmeRix.getString("Browser_Window"));
        browserWindowItem.addActionListener(router);
        windowMenu.add(browserWindowItem);
        menuBar.add(windowMenu);
        moderatorMenu.setMnemonic('M');
        moderatorMenu.setText(melmeRix.getString("Moderator"));
        syncBrowseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        syncBrowseItem.setText(melmeRix.getString("Synchronized_Browsing"));
        syncBrowseItem.addActionListener(router);
        moderatorMenu.add(syncBrowseItem);
        lockRoomItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        lockRoomItem.setText(melmeRix.getString("Lock_Room"));
        lockRoomItem.addActionListener(router);
        moderatorMenu.add(lockRoomItem);
        moderateTextItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.SHIFT_MASK));
        moderateTextItem.setText(melmeRix.getString("Moderate_Text_Chat"));
        moderateTextItem.addActionListener(router);
        moderatorMenu.add(moderateTextItem);
        clearLogItem.setText(melmeRix.getString("Clear_Text_Log"));
        clearLogItem.addActionListener(router);
        moderatorMenu.add(clearLogItem);
        terminateScreencastItem.setText("Terminate Screencast");
        terminateScreencastItem.setEnabled(false);
        terminateScreencastItem.addActionListener(router);
        moderatorMenu.add(terminateScreencastItem);
        newPollItem.setText("New Poll");
        newPollItem.addActionListener(router);
        moderatorMenu.add(newPollItem);
        moderatorMenu.add(separator1);
        takeMicItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        takeMicItem.setText(melmeRix.getString("Take_Away_Microphone_(current_speaker)"));
        takeMicItem.addActionListener(router);
        moderatorMenu.add(takeMicItem);
        muteSpeakerItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
        muteSpeakerItem.setText(melmeRix.getString("Mute_Audio_(current_speaker)"));
        muteSpeakerItem.addActionListener(router);
        moderatorMenu.add(muteSpeakerItem);
        disconnectSpeakerItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        disconnectSpeakerItem.setText(melmeRix.getString("Disconnect_(current_speaker)"));
        disconnectSpeakerItem.addActionListener(router);
        moderatorMenu.add(disconnectSpeakerItem);
        raiseSpeakerVolumeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK));
        raiseSpeakerVolumeItem.setText(melmeRix.getString("Raise_Volume_(current_speaker)"));
        raiseSpeakerVolumeItem.addActionListener(router);
        moderatorMenu.add(raiseSpeakerVolumeItem);
        lowerSpeakerVolumeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK));
        lowerSpeakerVolumeItem.setText(melmeRix.getString("Lower_Volume_current_speaker"));
        lowerSpeakerVolumeItem.addActionListener(router);
        moderatorMenu.add(lowerSpeakerVolumeItem);
        moderatorMenu.add(separator3);
        clearQueueItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_MASK));
        clearQueueItem.setText(melmeRix.getString("Clear_Talk_Queue"));
        clearQueueItem.addActionListener(router);
        moderatorMenu.add(clearQueueItem);
        muteAllTextItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.SHIFT_MASK));
        muteAllTextItem.setText(melmeRix.getString("Mute_Text_(all_users)"));
        muteAllTextItem.addActionListener(router);
        moderatorMenu.add(muteAllTextItem);
        muteAllAudioItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.SHIFT_MASK));
        muteAllAudioItem.setText(melmeRix.getString("Mute_Audio_(all_users)"));
        muteAllAudioItem.addActionListener(router);
        moderatorMenu.add(muteAllAudioItem);
        disconnectAllItem.setText(melmeRix.getString("Disconnect_(all_users)"));
        disconnectAllItem.addActionListener(router);
        moderatorMenu.add(disconnectAllItem);
        menuBar.add(moderatorMenu);
        favoritesMenu.setMnemonic('v');
        favoritesMenu.setText(melmeRix.getString("Favorites"));
        menuBar.add(favoritesMenu);
        helpMenu.setMnemonic('H');
        helpMenu.setText(melmeRix.getString("Help"));
        onlineHelpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        onlineHelpItem.setText(melmeRix.getString("Online_Help"));
        onlineHelpItem.addActionListener(router);
        helpMenu.add(onlineHelpItem);
        aboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.ALT_MASK));
        aboutItem.setText(melmeRix.getString("About_this_Application"));
        aboutItem.addActionListener(router);
        helpMenu.add(aboutItem);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        pack();
    }

    /**
     * Event form of the rate limit, keyed by the event source and timed by the event's own
     * timestamp.
     */
    private boolean allowAction(ActionEvent e, int interval) {
        return allowAction(e.getSource(), 1000, e.getWhen());
    }

    // rejects a second activation of the same source within the interval
    private boolean allowAction(Object source, int interval, long now) {
        // The time is stored even on a rejection, so rapid repeats keep extending the lock.
        // Example with 1000 ms: clicks at 0, 800 and 1500 give allowed, rejected because 800 is
        // not over 1000, and rejected because 1500 - 800 = 700.
        Long stored = (Long) actionTimes.get(source);
        boolean result = (stored == null) ? true : (now - stored.longValue() > interval);
        actionTimes.put(source, now);
        return result;
    }

    /**
     * Shows the server's welcome text, whose backslash-n sequences onConfigure turned into line
     * breaks, followed by the client version.
     */
    public final void showAbout() {
        JOptionPane.showMessageDialog(this, welcomeText + "\n" +
                                      melmeRix.getString("Version") + ": " + melmeRix.versionString,
                                      appTitle, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Only going away is limited to once per second; a rejection unchecks both away items without
     * changing the state.
     */
    private void setAwayChecked(boolean value) {
        if (value && !allowAction(awayMenuItem, 1000, System.currentTimeMillis())) {
            awayMenuItem.setSelected(false);
            awayPopupItem.setSelected(false);
            return;
        }
        setAwayState(value);
    }

    /**
     * Counts every known participant, including those left out of the visible list.
     */
    private void updateParticipantCount() {
        int size = users.size();
        String caption = size + " " + melmeRix.getString("participants");
        participantsLabel.setText(caption);
    }

    /**
     * Moves the microphone slider by 10 within its bounds, and only while the microphone is on.
     * Example: level 5 going down with a minimum of 0 gives 0, not -5.
     */
    public final void adjustMicVolume(boolean up) {
        if (!micActive) {
            return;
        }
        VoicePanel voicePanel = userPanel;
        int newLevel = up
                ? Math.min(voicePanel.micSlider.getMaximum(), voicePanel.micLevel + 10)
                : Math.max(voicePanel.micSlider.getMinimum(), voicePanel.micLevel - 10);
        voicePanel.micSlider.setValue(newLevel);
    }

    /**
     * Opens a batch of user entries; endUserList closes it.
     */
    public final void beginUserList() {
        usersChanged = false;
    }

    /**
     * Plays the join clip once for the whole batch when that sound is enabled, then rebuilds the
     * list.
     */
    public final void endUserList() {
        if (soundUserEntered) {
            playClip(enterClip);
        }
        refreshUserList();
    }

    /**
     * Adds a participant or renames a known one, then always applies the flags through
     * setUserFlags. selfUser must be set here first, because setUserFlags dereferences it for our
     * own id.
     */
    public final void onUserEntry(int id, int flags, String name) {
        Participant entry = getParticipant(id);
        if (entry == null) {
            Participant created = new Participant(name, id, flags);
            // The whiteboard learns every id and name, including users hidden from chat.
            whiteboardHandler.addUser(id, name);
            users.put(created.numberObject, created);
            if (id == clientId) {
                selfUser = created;
                created.active = true;
                updateChatVisibility();
            }
            // With the user list hidden, only moderators and hosts reach the chat's join line and
            // the recipient box.
            if (chatVisible || created.isModerator() || created.isHost()) {
                ChatPanel panel = chatPanel;
                // The host is kept as the chat's currentPlayer and is never put in the recipient box.
                // onChatText uses that name for %NAME% in system messages.
                if (created.isHost()) {
                    panel.currentPlayer = created;
                } else {
                    if (panel.enterLeave && !panel.loading) {
                        String status = created.name + " " + melmeRix.getString("user_joined");
                        panel.defaultTab.appendMessage(null, status, false, false, panel.highlight, Color.GRAY,
                                                       false, panel.timestamps, panel.emoticons);
                    }
                    // Index 0 holds the all-participants entry, so the search starts at 1 and
                    // inserts before the first name that is not smaller, ignoring case. Example:
                    // in All, Bob, Dan the name carl goes in at index 2.
                    int count = panel.recipientBox.getItemCount();
                    int idx;
                    for (idx = 1; idx < count
                            && created.name.compareToIgnoreCase(((Participant) panel.recipientBox.getItemAt(idx)).name) > 0; idx++) {
                    }
                    panel.recipientBox.insertItemAt(created, idx);
                }
            }
        } else {
            // A known id only has its name updated; no join line or recipient change follows.
            entry.name = name;
        }
        setUserFlags(id, flags);
        updateParticipantCount();
    }

    /**
     * Looks the participant up by boxed id and returns null for an unknown id.
     */
    public final Participant getParticipant(int number) {
        return (Participant) users.get(number);
    }

    /**
     * The current-speaker moderator items are usable only while someone holds the microphone.
     */
    private void updateSpeakerItems() {
        boolean hasSpeaker = speaker != null;
        takeMicItem.setEnabled(hasSpeaker);
        muteSpeakerItem.setEnabled(hasSpeaker);
        disconnectSpeakerItem.setEnabled(hasSpeaker);
        raiseSpeakerVolumeItem.setEnabled(hasSpeaker);
        lowerSpeakerVolumeItem.setEnabled(hasSpeaker);
    }

    /**
     * Nonzero means true.
     */
    private static boolean toBool(int i) {
        return (0 != i);
    }

    /**
     * The first entry after an audio packet with sequence 0 is forced to reset. An entry is queued
     * only for a new session or a reset, and the worker thread is started the first time one is
     * queued.
     */
    public final void onQueueEntry(QueueEntry entry) {
        if (speakerChanged) {
            entry.reset = true;
            speakerChanged = false;
        }
        if (videoWindow == null) {
            videoWindow = new WaitDialog(this);
        }
        WaitDialog dialog = videoWindow;
        if (dialog.session != entry.session || entry.reset) {
            dialog.enqueue(entry);
            if (dialog.worker == null) {
                dialog.worker = new QueueWorkerThread(dialog);
                dialog.worker.start();
            }
        }
        if (recording && !recordingPaused) {
            recorder.hasVideo = true;
        }
    }

    /**
     * Updates the sender's shown volume when it changed, marks a new audio run on sequence 0, and
     * feeds the data from byte 8 onward to the native layer while output is unmuted or a live
     * recording needs it.
     */
    public final void onAudioData(int volumeStatus, int id, int sequence,
                                  byte[] data, int offset, int length) {
        Participant participant = getParticipant(id);
        if (participant != null && participant.volume != volumeStatus) {
            participant.volume = volumeStatus;
            userPanel.requestRefresh();
        }
        if (sequence == 0) {
            speakerChanged = true;
        }
        boolean recordingAudio = recording && !recordingPaused;
        if (recordingAudio) {
            recorder.addAudio();
        }
        if (!audioOutMuted || recordingAudio) {
            audioIdle = false;
            NativeLibrary.processBuffer(data, 8, length, sequence);
        }
    }

    /**
     * Needs selfUser set; refreshes the list and tray only when our level changes.
     */
    public final void onOwnVolume(int level) {
        if (level != selfUser.volume) {
            selfUser.volume = level;
            userPanel.requestRefresh();
            updateTrayIcon();
        }
    }

    /**
     * Remembers the speaker and list selection at the time a row was picked and clears the pending
     * leave sound.
     */
    public final void onSelectionChanged() {
        previousSpeaker = speaker;
        usersChanged = false;
        userPanel.currentItem = (Participant) userPanel.itemList.getSelectedValue();
    }

    /**
     * Refills userSet, recomputes whether a presenting moderator locks browsing, refreshes the
     * list with the remembered selection, and plays the leave clip for a pending departure.
     */
    public final void refreshUserList() {
        userSet.clear();
        // With the user list hidden from us, only moderators and hosts are listed.
        if (chatVisible) {
            userSet.addAll(users.values());
        } else {
            for (Participant participant : (Collection<Participant>) users.values()) {
                if (participant.isModerator() || participant.isHost()) {
                    userSet.add(participant);
                }
            }
        }
        // the set is sorted with moderators first
        boolean locked = false;
        Iterator it = userSet.iterator();
        Participant user;
        // Stops at the first non-moderator, since the sort places all moderators first.
        while (it.hasNext() && (user = (Participant) it.next()).isModerator()) {
            if (user.isPresenting()) {
                locked = true;
                break;
            }
        }
        // We may browse if we present ourselves or no moderator does. Tabs and room buttons change
        // only when either value changes, and on Mac the browser reloads when browsing becomes
        // allowed again.
        boolean enabled = selfUser.isPresenting() || !locked;
        if (locked != browsingLocked || enabled != browsingAllowed) {
            browsingLocked = locked;
            browsingAllowed = enabled;
            tabs.tabs.setEnabled(browsingAllowed);
            updateRoomButtons();
            if (browsingAllowed && melmeRix.isMac) {
                browserPanel.reload();
            }
        }
        VoicePanel panel = userPanel;
        panel.listModel.refresh();
        // Reselects the row remembered by onSelectionChanged without scrolling to it.
        panel.itemList.setSelectedValue(panel.currentItem, false);
        currentSpeaker = speaker;
        if (currentSpeaker != null) {
            currentSpeaker.equals(previousSpeaker);
        }
        previousSpeaker = null;
        currentSpeaker = null;
        // usersChanged is set by a departure in setUserFlags and is not cleared here. beginUserList
        // or onSelectionChanged clears it, so until then each refresh can replay the leave sound.
        if (usersChanged && soundUserLeft) {
            playClip(leaveClip);
        }
        // With nobody on the microphone, a running decoder stops feeding the recorder.
        if (null == speaker && null != screencastSender) {
            screencastSender.setListener(null);
        }
    }

    /**
     * Ignored for unknown ids.
     */
    public final void setUserNote(int number, String note) {
        Participant entry = getParticipant(number);
        if (entry != null) {
            entry.note = note;
        }
    }

    public final void setUserFlags(int number, int preference) {
        if (number == 0) {
            // broadcast: bits 8..15 select the flag, the low byte tells whether to set it
            int bit = preference >> 8 & 0xff;
            boolean enabled = toBool(preference & 0xff);
            int mask = 1 << bit;
            Object[] instances = users.values().toArray();
            int size = users.size();
            for (int j = 0; j < size; j++) {
                Participant participant = (Participant) instances[j];
                int current;
                if (!participant.isModerator() && toBool((current = participant.getFlags()) & mask) != enabled) {
                    int state = enabled ? (current | mask) : (current & ~mask);
                    setUserFlags(participant.id, state);
                }
            }
            return;
        }
        // Any approval dialog hears about the row first, whether or not the id is known.
        if (approvalDialog != null) {
            approvalDialog.afterRowChange(number);
        }
        Participant entry = getParticipant(number);
        if (entry == null) {
            return;
        }
        entry.setFlags(preference);
        // Order matters for a departure. Chat references are cleared before the map entry is
        // removed, and popupUser, speaker and selfUser are dropped afterwards so later code does
        // not act on a stale participant.
        if (entry.hasLeft()) {
            usersChanged = true;
            // A context menu open on the leaving user is closed first.
            if (popupUser == entry && userMenu.isVisible()) {
                userMenu.setVisible(false);
            }
            ChatPanel chat = chatPanel;
            if (chat.enterLeave) {
                String status = entry.name + " " + melmeRix.getString("user_left");
                chat.defaultTab.appendMessage(null, status, false, false, chat.highlight, Color.GRAY, false,
                                              chat.timestamps, chat.emoticons);
            }
            // If the leaving user was the chat target, chat falls back to index 0, the
            // all-participants entry.
            if (entry.equals(chat.recipientBox.getSelectedItem())) {
                chat.recipientBox.setSelectedIndex(0);
            }
            chat.recipientBox.removeItem(entry);
            // An open private tab keeps its place but loses its player property, so it no longer
            // names the departed user.
            int offset = chat.indexOfPlayer(entry);
            if (offset > 0) {
                ConversationPanel conversation = (ConversationPanel) chat.tabs.getComponentAt(offset);
                conversation.putClientProperty("player", null);
            }
            chat.updateInputState();
            users.remove(entry.numberObject);
            boolean changed = false;
            if (entry.equals(popupUser)) {
                popupUser = null;
                changed = true;
            }
            if (entry.equals(speaker)) {
                speaker = null;
                changed = true;
            }
            if (entry == selfUser) {
                selfUser = null;
            }
            if (changed) {
                updateSpeakerItems();
            }
            updateParticipantCount();
            return;
        }
        boolean change = false;
        // speaker tracks whoever currently holds the microphone. It drives the current-speaker
        // moderator items, the recorder's speaker entries and whether a received screencast is fed
        // to the recorder.
        if (entry.equals(speaker) && !entry.hasMic()) {
            speaker = null;
            change = true;
        } else if (!entry.equals(speaker) && entry.hasMic()) {
            speaker = entry;
            change = true;
            if (recording && !recordingPaused) {
                recorder.addSpeaker(speaker.name);
                boolean sending = null != screencastSender && screencastSender.isRunning();
                if (sending) {
                    screencastSender.setListener(recorder);
                }
            }
        } else if (entry == popupUser) {
            change = true;
        }
        // For our own entry this recomputes chat visibility, approval, every role-dependent label
        // and menu item, talk permission, the microphone state and whiteboard rights.
        if (clientId == entry.id) {
            Participant self = selfUser;
            boolean moderator = selfUser.isModerator();
            boolean admin = selfUser.isAdmin();
            updateChatVisibility();
            // approved turns true the first time our own entry is no longer pending. That
            // closes the connecting dialog, which attemptConnect and onConnected otherwise leave
            // open while we wait for approval.
            if (!approved) {
                approved = !selfUser.isPending();
                if (approved && reconnectDialog.isVisible()) {
                    reconnectDialog.setVisible(false);
                }
            }
            connectingLabel.setVisible(false);
            // Moderator-only labels and popup items follow the moderator bit; banish, promote and
            // clear log follow the admin bit.
            modTextLabel.setVisible(moderator);
            syncBrowseLabel.setVisible(moderator);
            muteAudioLabel.setVisible(moderator);
            muteTextLabel.setVisible(moderator);
            lockedLabel.setVisible(moderator);
            moderatorMenu.setVisible(moderator);
            clearLogItem.setVisible(admin);
            clearLogItem.setEnabled(admin && roomFlags.textLogAvailable);
            separator12.setVisible(moderator);
            volumeLowerItem.setVisible(moderator);
            volumeRaiseItem.setVisible(moderator);
            separator11.setVisible(moderator);
            disconnectUserItem.setVisible(moderator);
            removeQueueItem.setVisible(moderator);
            giveMicItem.setVisible(moderator);
            muteAudioUserItem.setVisible(moderator);
            muteTextUserItem.setVisible(moderator);
            separator10.setVisible(moderator);
            wbNoPermRadio.setVisible(moderator);
            wbDrawRadio.setVisible(moderator);
            wbDrawClearRadio.setVisible(moderator);
            wbDrawClearLoadRadio.setVisible(moderator);
            separator9.setVisible(admin);
            banishItem.setVisible(admin);
            promoteItem.setVisible(admin);
            // Recording may start only when not disabled and our entry allows it; a recording
            // already running keeps the item enabled so it can still be stopped.
            recordItem.setEnabled(!melmeRix.recordingDisabled && (selfUser.canRecord() || recording));
            // Once audioAvailable is false, talk stays blocked whatever the server sends.
            talkBlocked = self.isAudioMuted() || !audioAvailable;
            latchMenuItem.setEnabled(!talkBlocked);
            latchPopupItem.setEnabled(!talkBlocked);
            // If we are talking but the server no longer shows us requesting, the talk state is
            // cleared. It plays the bump sound if Microphone Lost is set, unlatches, and drops the
            // held key so updateTalkState stops sending.
            if (talking && !self.isRequesting()) {
                playClip(soundMicLost ? bumpClip : null);
                if (latched) {
                    setLatched(false);
                }
                keyHeld = false;
            }
            // A newly granted microphone starts at once only if incoming audio is idle. Otherwise
            // audioReadyTimer polls onAudioReady until the native side reports ready.
            if (self.hasMic() && !micActive) {
                if (audioIdle) {
                    startTalkSound();
                } else {
                    audioReadyTimer.start();
                }
            } else if (!self.hasMic() && micActive) {
                stopTalking();
            }
            // Whiteboard rights are reapplied from our own flags on each update.
            whiteboardHandler.setPermissions(self.canDraw(), self.canClear(), self.canLoad(), clientId);
            updateChatButtons();
            updateRoomButtons();
            userPanel.talkButton.setEnabled(!talkBlocked);
            userPanel.hintLabel.setVisible(!talkBlocked);
            updateTrayIcon();
            change = true;
        }
        if (change) {
            if (userMenu.isVisible()) {
                updateUserMenu();
            }
            updateSpeakerItems();
        }
    }

    /**
     * Runs while audioReadyTimer polls. Once the native side reports ready, it stops the timer,
     * starts the microphone if we still hold it and it is off, and marks incoming audio idle.
     */
    final void onAudioReady() {
        if (NativeLibrary.isAudioReady()) {
            audioReadyTimer.stop();
            if (!micActive && null != selfUser && selfUser.hasMic()) {
                startTalkSound();
            }
            audioIdle = true;
        }
    }

    /**
     * Does nothing without a tray icon and needs selfUser with one. The image starts as the app
     * icon, becomes the mute icon when output is muted, then the away icon if we neither hold nor
     * wait for the microphone, or the list icon if we do, and the screencast icon on blink-on
     * ticks. Tooltips go screencast first, then muted, then push to talk unless our audio is
     * muted.
     */
    private void updateTrayIcon() {
        if (null != trayIcon) {
            ImageIcon icon = appIcon16;
            if (audioOutMuted) {
                icon = muteIcon;
            }
            if (!selfUser.hasMic() && !selfUser.isWaiting()) {
                if (selfUser.isAway()) {
                    icon = awayIcon;
                }
            } else {
                icon = userPanel.iconFor(selfUser);
            }
            if (screencasting && screencastBlinkOn) {
                icon = screencastIcon;
            }
            if (null != icon) {
                trayIcon.setImage(icon.getImage());
            }
            if (screencasting) {
                trayIcon.setToolTip("Screencasting in progress.\n" +
                                    "Single-click to control microphone.\n" +
                                    "Double-click to stop screencasting");
                return;
            }
            if (audioOutMuted) {
                trayIcon.setToolTip("Click to unmute output");
                return;
            }
            if (!selfUser.isAudioMuted()) {
                trayIcon.setToolTip("Push to talk");
                return;
            }
            trayIcon.setToolTip("");
        }
    }

    /**
     * Passes microphone state, server flags and the recording start time, 0 when not recording or
     * paused, to the native layer. If starting capture fails, audio is marked unavailable and talk
     * blocked, and updateTalkState then stops the microphone.
     */
    final void updateAudioState() {
        if (melmeRix.audioDisabled) {
            return;
        }
        boolean started = NativeLibrary.setTalking(micActive, serverFlags, recording && !recordingPaused ? recordStart : 0L);
        if (micActive && !started) {
            audioAvailable = false;
            talkBlocked = true;
            updateTalkState();
        }
    }

    /**
     * videoPreset comes from setRoomFlags, and 0 means nothing to play. A value different from the
     * dialog's current one stops playback first. A positive value seeks and starts a reader if
     * none is running.
     */
    final void updateVideoCapture() {
        if (0 == videoPreset) {
            return;
        }
        if (videoWindow == null) {
            videoWindow = new WaitDialog(this);
        }
        WaitDialog dialog = this.videoWindow;
        int mode = videoPreset;
        if (mode != dialog.capturePreset) {
            dialog.stopPlayback();
        }
        if (mode > 0) {
            dialog.applyPreset(mode);
            if (dialog.reader == null) {
                dialog.playing = true;
                dialog.busy = false;
                dialog.clearQueue();
                dialog.reader = new StreamReaderThread(dialog);
                dialog.reader.start();
            }
        }
        // The video window takes our own name as its title once our entry is known.
        Participant entry = getParticipant(clientId);
        if (entry != null) {
            videoWindow.setTitle(entry.name);
        }
    }

    /**
     * Plays the mic-on clip if enabled, marks the microphone on, and sets up native capture before
     * starting the sender thread.
     */
    private void startTalkSound() {
        playClip(soundMicOn ? talkClip : null);
        micActive = true;
        // stopTalking drops this reference, so each talk period gets a new thread; a Java thread
        // can only be started once.
        if (audioSender == null) {
            audioSender = new ReaderThread(this);
        }
        updateAudioState();
        if (audioSender != null) {
            audioSender.start();
        }
    }

    /**
     * Turns capture off, releases the sender thread reference, zeroes the level bar and clears the
     * video window's playing flag.
     */
    private void stopTalking() {
        micActive = false;
        updateAudioState();
        audioSender = null;
        setInputLevel(0);
        if (videoWindow != null) {
            videoWindow.playing = false;
        }
    }

    /**
     * The connect timer stops here even when we still await approval, and the dialog then shows
     * the waiting message. onPingReply resets the ping state so the first ping tick does not count
     * stale misses.
     */
    public final void onConnected() {
        connected = true;
        connectTimer.stop();
        if (approved) {
            reconnectDialog.setVisible(false);
        } else {
            ConnectingDialog dialog = this.reconnectDialog;
            dialog.cancelled = false;
            dialog.messageLabel.setText(melmeRix.getString("Waiting_for_moderator_approval..."));
            dialog.retryButton.setVisible(false);
            dialog.countLabel.setVisible(false);
        }
        levelPollTimer.setRepeats(true);
        levelPollTimer.start();
        onPingReply();
    }

    /**
     * A new configuration means a fresh session. The participant map, the list view and the
     * recipient box are cleared before onConnected, and setRoomFlags reapplies the room flags.
     */
    public final void onConfigure(int version, int roomBits,
                                  int talkFlags, int clientId, int flags, String appTitle,
                                  String homeUrl, String helpUrl, String serverHost,
                                  String welcomeMessage) {
        // On Mac a received screencast waits for refreshMicLevels to show it.
        if (melmeRix.isMac) {
            screencastPending = true;
        }
        // The tray icon is made only on Windows and only once; any failure leaves both fields
        // null, so every later tray update becomes a no-op.
        if (melmeRix.isWindows) {
            try {
                if (systemTray == null) {
                    systemTray = SystemTray.getSystemTray();
                }
                if (trayIcon == null) {
                    trayIcon = new TrayIcon(appIcon16.getImage(), "Push to talk", null);
                    systemTray.add(trayIcon);
                    TrayListener trayListener = new TrayListener(this);
                    trayIcon.addActionListener(trayListener);
                    trayIcon.addMouseListener(trayListener);
                }
            } catch (Throwable ex) {
                systemTray = null;
                trayIcon = null;
            }
        }
        this.serverVersion = version;
        this.clientId = clientId;
        this.serverFlags = flags;
        this.appTitle = appTitle;
        this.homeUrl = homeUrl;
        this.helpUrl = helpUrl;
        this.serverHost = serverHost;
        // Literal backslash-n sequences in the welcome text become CRLF for the About box.
        this.welcomeText = welcomeMessage.replace("\\n", "\r\n");
        // All participant references are dropped; onUserEntry repopulates them and sets selfUser
        // again.
        users.clear();
        userSet.clear();
        selfUser = null;
        speaker = null;
        popupUser = null;
        userPanel.currentItem = null;
        userPanel.listModel.refresh();
        ChatPanel panel = chatPanel;
        panel.recipientBox.removeAllItems();
        // Index 0 of the recipient box is the all-participants entry that onUserEntry inserts
        // after.
        panel.recipientBox.insertItemAt(panel.allPlayers, 0);
        panel.recipientBox.setSelectedIndex(0);
        setServerFlags(this.serverFlags);
        // approved starts true when bit 0x100000 of talkFlags is clear. That skips the
        // waiting-for-approval state in onConnected.
        approved = 0 == (0x100000 & talkFlags);
        onConnected();
        // selfUser was cleared above, so the room flags here take the non-moderator digit of the
        // mode value.
        setRoomFlags(roomBits, videoPreset);
        // The home page goes through loadPage, which ignores it while synchronized browsing is on.
        loadPage("^" + this.homeUrl, null);
        // An open recording resends the status word so the recording bit reaches the new session.
        if (recording) {
            updateTalkState();
        }
        this.appTitle.length();
    }

    /**
     * The dialog is created once, with the admin choice fixed from selfUser at that moment; later
     * requests are added to the same model and the dialog is shown again.
     */
    public final void onApprovalRequest(int type, String key, String title) {
        if (approvalDialog == null) {
            boolean admin = selfUser.isAdmin();
            approvalDialog = new ApprovalDialog(this, false, admin);
        }
        ApprovalDialog dialog = approvalDialog;
        dialog.approvalModel.add(type, key, title);
        dialog.setVisible(true);
        dialog.ensureSelection();
    }

    /**
     * Stores the flags and pushes them to the native layer at once.
     */
    public final void setServerFlags(int flags) {
        serverFlags = flags;
        updateAudioState();
    }

    /**
     * Servers reporting a version below 0x05040000 always show the list; newer ones show it when
     * the room allows it or we are a moderator. The participant count label follows the result.
     */
    private void updateChatVisibility() {
        boolean visible;
        if (serverVersion < 0x05040000) {
            visible = true;
        } else {
            visible = roomFlags.userListVisible || selfUser != null && selfUser.isModerator();
        }
        chatVisible = visible;
        participantsLabel.setVisible(chatVisible);
    }

    public final void setRoomFlags(int bits, int modes) {
        // moderators use the low digit of the mode value, others the high one
        videoPreset = (selfUser != null && selfUser.isModerator()) ? modes % 16 : modes / 16;
        // Example: a mode value of 35 gives 3 for moderators and 2 for everyone else.
        DisplayFlags flags = roomFlags;
        // Indexes passed to DisplayFlags.isBitSet: 0 mute all audio, 1 mute all text, 2 locked, 4
        // moderated text, 5 text log, 7 whiteboard tab, 8 user list, 10 emoticons, 11 screencast.
        flags.muteAllAudio = DisplayFlags.isBitSet(bits, 0);
        flags.muteAllText = DisplayFlags.isBitSet(bits, 1);
        flags.locked = DisplayFlags.isBitSet(bits, 2);
        flags.moderatedText = DisplayFlags.isBitSet(bits, 4);
        flags.textLogAvailable = DisplayFlags.isBitSet(bits, 5);
        flags.whiteboardTab = DisplayFlags.isBitSet(bits, 7);
        flags.emoticons = DisplayFlags.isBitSet(bits, 10);
        flags.screencastAllowed = DisplayFlags.isBitSet(bits, 11);
        flags.userListVisible = DisplayFlags.isBitSet(bits, 8);
        lockedLabel.setEnabled(roomFlags.locked);
        muteAudioLabel.setEnabled(roomFlags.muteAllAudio);
        muteTextLabel.setEnabled(roomFlags.muteAllText);
        modTextLabel.setEnabled(roomFlags.moderatedText);
        lockRoomItem.setSelected(roomFlags.locked);
        muteAllTextItem.setSelected(roomFlags.muteAllText);
        muteAllAudioItem.setSelected(roomFlags.muteAllAudio);
        moderateTextItem.setSelected(roomFlags.moderatedText);
        // The whiteboard tab is added or removed only when the flag changes, so repeated flag
        // updates do not add it twice.
        if (whiteboardShown != roomFlags.whiteboardTab) {
            whiteboardShown = roomFlags.whiteboardTab;
            if (roomFlags.whiteboardTab) {
                tabs.addTab(melmeRix.getString("Whiteboard"), whiteboardHandler, worktabsIcon.getFrame(1));
            } else {
                tabs.tabs.remove(whiteboardHandler);
            }
            updateRoomButtons();
        }
        // Sharing our own screen needs the room flag plus Windows or the alternate platform flag.
        boolean screencastAllowed = roomFlags.screencastAllowed && (melmeRix.isWindows || melmeRix.altPlatform);
        whiteboardHandler.setScreencastEnabled(screencastAllowed);
        // While our own screencast runs, a revoked permission leaves the end item visible so it
        // can still be stopped; the terminate item below likewise stays while a received
        // screencast runs.
        if (roomFlags.screencastAllowed || !screencasting) {
            endScreencastItem.setVisible(roomFlags.screencastAllowed);
        }
        boolean receiving = null != screencastSender && screencastSender.isRunning();
        if (roomFlags.screencastAllowed || !receiving) {
            terminateScreencastItem.setVisible(roomFlags.screencastAllowed);
        }
        updateChatButtons();
        updateChatVisibility();
    }

    /**
     * Without selfUser, text counts as muted. Private sending needs unmuted text plus the
     * private-send permission, and emoticons need both the room flag and the user's own choice.
     */
    private void updateChatButtons() {
        boolean textMuted = true;
        boolean canPrivate = false;
        if (null != selfUser && !(textMuted = selfUser.isTextMuted())) {
            canPrivate = selfUser.canSendPrivate();
        }
        textEmoticonsItem.setVisible(roomFlags.emoticons);
        textEmoticonsItem.setEnabled(roomFlags.emoticons);
        boolean emoticons = roomFlags.emoticons && textEmoticons;
        chatPanel.setEmoticons(emoticons);
        ChatPanel panel = this.chatPanel;
        panel.locked = textMuted;
        panel.followSelection = canPrivate;
        panel.bottomPanel.setVisible(!panel.locked);
        panel.recipientBox.setEnabled(panel.followSelection);
        panel.updateInputState();
        chatSendToItem.setEnabled(canPrivate);
        chatTypingItem.setEnabled(!textMuted);
    }

    /**
     * Browsing needs our permission and no lock from a presenting moderator; whiteboard loading
     * also needs the whiteboard tab. The browser and favorites menus are hidden, not just
     * disabled, when browsing is off, and the text log item also needs the room's log.
     */
    private void updateRoomButtons() {
        boolean browse = false;
        boolean whiteboardLoad = false;
        boolean moderator = false;
        if (selfUser != null) {
            browse = selfUser.canBrowse() && browsingAllowed;
            whiteboardLoad = selfUser.canLoad() && roomFlags.whiteboardTab && browsingAllowed;
            moderator = selfUser.isModerator();
        }
        browserMenu.setEnabled(browse);
        browserMenu.setVisible(browse);
        browserPanel.setPermissions(browse, whiteboardLoad, moderator);
        openWhiteboardItem.setEnabled(whiteboardLoad);
        openPresentationItem.setEnabled(moderator);
        favoritesMenu.setVisible(browse);
        browserEnabled = browse;
        browserAddressItem.setEnabled(browserEnabled);
        showLogItem.setEnabled(roomFlags.textLogAvailable && browserEnabled);
        onlineHelpItem.setVisible(browse);
    }

    /**
     * Enables the slide navigation items from the two flags.
     */
    final void updateSlideNav(boolean prev, boolean next) {
        if (null != prevSlideItem) {
            prevSlideItem.setEnabled(prev);
        }
        if (null != nextSlideItem) {
            nextSlideItem.setEnabled(next);
        }
    }

    /**
     * An incoming stroke is recorded with its resolved color, then drawn.
     */
    public final void onStroke(byte tool, byte colorIndex, short x, short y) {
        if (recording && !recordingPaused) {
            recorder.addStroke(x, y, tool, whiteboardHandler.colors[colorIndex]);
        }
        whiteboardHandler.drawStroke(tool, colorIndex, x, y);
    }

    /**
     * Records public messages from known senders, places the message in the right chat tab, and
     * decides whether it counts as unread for the sound.
     */
    public final void onChatText(String text, int source, int dest,
                               Color color, boolean isPrivate, boolean isRequest,
                               boolean isReply, boolean highlight) {
        Participant participant = getParticipant(source);
        if (recording && !recordingPaused && !isPrivate && !isRequest && participant != null) {
            String message = "\n" + (textTimestamps ? timeFormat.format(new Date()) + " " : "")
                    + "[" + participant.name + "] " + text + "\n";
            PresentationWriter writer = recorder;
            writer.textElement.put("u", participant.name);
            writer.textElement.put("v", text);
            writer.textElement.setColor(color);
            writer.textElement.setModerator(participant.isModerator());
            writer.write(writer.textElement);
        }
        ChatPanel panel = this.chatPanel;
        String content = text;
        // A message with no known sender is a system message: it ends the chat's loading state and
        // fills %NAME% with the host's name.
        if (participant == null) {
            panel.loading = false;
            content = content.replace("%NAME%", panel.currentPlayer.name);
        }
        // With tabs for private messages, a private non-request message goes to the sender's tab;
        // everything else goes to the public tab.
        Participant recipient = (panel.multiTab && isPrivate && !isRequest) ? participant : panel.allPlayers;
        String senderName = participant == null ? null : participant.name;
        boolean senderModerator = participant == null ? true : participant.isModerator();
        int tabIndex = panel.tabIndexFor(recipient);
        ConversationPanel tabPanel = (ConversationPanel) panel.tabs.getComponentAt(tabIndex);
        Color actualColor = panel.coloredText ? color : Color.BLACK;
        boolean privateMark = isPrivate && !panel.multiTab;
        // A request becomes an interactive panel stored under dest until answered; a reply to a
        // stored request updates that request's status.
        if (isRequest) {
            MessagePanel request = new MessagePanel(panel, dest, participant, content, color, highlight);
            panel.pendingRequests.put(dest, request);
            tabPanel.appendComponent(request);
        } else {
            tabPanel.appendMessage(senderName, content, privateMark, senderModerator, panel.highlight,
                                   actualColor, highlight, panel.timestamps, panel.emoticons);
            if (isReply && panel.pendingRequests.containsKey(dest)) {
                panel.updateStatus(null, dest, 1);
            }
        }
        boolean unread = false;
        // A message is unread when its tab is not selected, or when the frame is visible without
        // focus and no emoticon dialog is open.
        if (tabIndex != panel.tabs.getSelectedIndex()) {
            panel.tabs.setIconAt(tabIndex, panel.blinkIcon);
            unread = true;
        }
        if (!unread && participant != null && panel.messageSink.isVisible()
                && (null == panel.emoticonDialog || !panel.emoticonDialog.isVisible()) && null == panel.messageSink.getFocusOwner()) {
            unread = true;
        }
        MainFrame frame;
        if (unread && (frame = panel.messageSink).soundUnreadText) {
            frame.playClip(frame.privateClip);
        }
    }

    /**
     * Passes the sender and result to the chat panel's request status.
     */
    public final void onRequestResult(int from, int to, int status, int value) {
        ChatPanel panel = chatPanel;
        Participant participant = getParticipant(from);
        getParticipant(to);
        panel.updateStatus(participant, status, value);
    }

    /**
     * Loads into the browser tab unless synchronized browsing is on, in which case the request is
     * ignored.
     */
    public final void loadPage(String url, byte[] post) {
        if (!syncBrowsing) {
            tabs.selectTab(browserPanel);
            browserPanel.load(url, post);
        }
    }

    /**
     * Brings the whiteboard forward only when the record decodes.
     */
    public final void onWhiteboardRecord(byte[] buf) {
        boolean decoded = whiteboardHandler.decodeAnnotation(buf, buf.length);
        if (decoded) {
            tabs.selectTab(whiteboardHandler);
        }
    }

    /**
     * Stops retrying, drops the connection, shows the reason and shuts the frame down. Reasons not
     * listed, such as 9, get the generic message.
     */
    public final void onRefused(int reason) {
        connectTimer.stop();
        disconnectInternal();
        reconnectDialog.setVisible(false);
        String message;
        switch (reason) {
        case 1:
            message = melmeRix.getString("protocol_error");
            break;
        case 2:
            message = melmeRix.getString("version_mismatch");
            break;
        case 3:
            message = melmeRix.getString("room_unavailable");
            break;
        case 4:
            message = melmeRix.getString("userpass_incorrect");
            break;
        case 5:
            message = melmeRix.getString("name_in_use");
            break;
        case 6:
            message = melmeRix.getString("room_full");
            break;
        case 7:
            message = melmeRix.getString("room_locked");
            break;
        case 8:
            message = melmeRix.getString("server_full");
            break;
        case 10:
            message = melmeRix.getString("disconnect_banished");
            break;
        default:
            message = melmeRix.getString("disconnect_generic");
            break;
        }
        JOptionPane.showMessageDialog(this, message, appTitle, JOptionPane.ERROR_MESSAGE);
        disconnect();
    }

    /**
     * Clears the miss count and records when the reply came.
     */
    public final void onPingReply() {
        pingMissed = 0;
        pingReceived = true;
        lastPingTime = System.currentTimeMillis();
    }

    /**
     * An outgoing stroke from our own whiteboard is recorded the same way as incoming ones, then
     * sent.
     */
    final void sendPacket(byte tool, byte colorIndex, short x, short y) {
        if (recording && !recordingPaused) {
            recorder.addStroke(x, y, tool, whiteboardHandler.colors[colorIndex]);
        }
        client.sendStroke(tool, colorIndex, x, y);
    }

    final void sendMessage(int code, int target, byte[] data, int offset, int length) {
        client.sendPacket(6, target, data, 0, length);
    }

    /**
     * Runs every second while connected. pingReceived is cleared after each ping and set again by
     * onPingReply, so a reconnect happens on the third tick in a row with no reply, about three
     * seconds.
     */
    final void onPingTick() {
        if (!connected) {
            return;
        }
        if (!pingReceived && ++pingMissed > 2) {
            System.out.println("reconnecting on ping timeout");
            pendingConnection.reconnect();
            return;
        }
        pingReceived = false;
        client.ping();
    }

    /**
     * Turns the connecting dialog into a logging-in message and hides the retry button and count.
     */
    final void onLoggingIn() {
        ConnectingDialog dialog = this.reconnectDialog;
        dialog.cancelled = false;
        dialog.messageLabel.setText(melmeRix.getString("Logging_in..."));
        dialog.retryButton.setVisible(false);
        dialog.countLabel.setVisible(false);
    }

    /**
     * Acts only while connected: ends any screencast in either direction and the microphone, then
     * starts a new round of attempts.
     */
    final void onReconnectTick() {
        if (connected) {
            if (screencasting) {
                stopScreencast(false, false);
            }
            if (null != screencastSender) {
                endScreencast();
            }
            if (micActive) {
                stopTalking();
            }
            scheduleReconnect();
        }
    }

    /**
     * Hands raw received bytes to the protocol parser.
     */
    final void handleData(byte[] data) {
        client.handleMessage(data);
    }

    /**
     * Socket events are queued to the event thread with invokeLater rather than handled on the
     * calling thread.
     */
    public final void onSocketConnected() {
        SwingUtilities.invokeLater(new LoggingInTask(this));
    }

    public final void onDisconnected() {
        SwingUtilities.invokeLater(new ModelWriteTask(this));
    }

    /**
     * Each received buffer is queued as its own task, so buffers are handled on the event thread
     * in arrival order.
     */
    public final void onData(byte[] buf) {
        SwingUtilities.invokeLater(new ByteSubmitTask(this, buf));
    }

    public final void sendData(byte[] data, int offset, int length) {
        pendingConnection.send(data, offset, length);
    }

    /**
     * Private text needs neither side text-muted, a participant other than ourselves, our private
     * permission, and either our moderator role or the target's private permission.
     */
    private boolean canTalkWith(Participant participant) {
        return !selfUser.isTextMuted() && participant != selfUser && selfUser.canSendPrivate()
                && !participant.isTextMuted() && (selfUser.isModerator() || participant.canSendPrivate());
    }

    /**
     * Pushing a page adds our browse permission and, for non-moderators, no browsing lock.
     */
    private boolean canPush(Participant participant) {
        return canTalkWith(participant) && selfUser.canBrowse() && (selfUser.isModerator() || !browsingLocked);
    }

    final void setPopupUser(Participant value) {
        popupUser = value;
    }

    final void requestPrivateTalk(Participant to) {
        sendTalkRequest(to);
    }

    private void sendTalkRequest(Participant to) {
        if (!canTalkWith(to)) {
            return;
        }
        chatPanel.openConversation(to, null);
    }

    /**
     * Moderators only; a null participant is sent as target 0, which clearQueueActionPerformed
     * uses.
     */
    private void sendRemoveFromQueue(Participant to) {
        if (!selfUser.isModerator()) {
            return;
        }
        int target = (to == null) ? 0 : to.id;
        client.sendCommand(9, target);
    }

    /**
     * Moderators only; a null participant is sent as target 0, which disconnectAllActionPerformed
     * uses.
     */
    private void sendDisconnect(Participant to) {
        if (!selfUser.isModerator()) {
            return;
        }
        int target = (to == null) ? 0 : to.id;
        client.sendCommand(8, target);
    }

    /**
     * Moderators only; the command depends on whether the target is muted now, so the same item
     * toggles.
     */
    private void sendAudioMuteToggle(Participant participant) {
        if (!selfUser.isModerator()) {
            return;
        }
        if (participant == null) {
            return;
        }
        client.sendCommand(participant.isAudioMuted() ? 2 : 1, participant.id);
    }

    final void sendTextMuteToggle(Participant participant) {
        if (!selfUser.isModerator()) {
            return;
        }
        client.sendCommand(participant.isTextMuted() ? 4 : 3, participant.id);
    }

    private void sendVolumeLower(Participant participant) {
        if (!selfUser.isModerator()) {
            return;
        }
        if (participant == null) {
            return;
        }
        client.sendCommand(11, participant.id);
    }

    private void sendVolumeRaise(Participant participant) {
        if (!selfUser.isModerator()) {
            return;
        }
        if (participant == null) {
            return;
        }
        client.sendCommand(10, participant.id);
    }

    /**
     * Offsets 0 to 3 map to commands 17 to 20. Example: draw and clear, offset 2, sends 19.
     * Nothing is sent when the room has no whiteboard tab.
     */
    private void sendWhiteboardPermission(Participant participant, int offset) {
        if (!selfUser.isModerator()) {
            return;
        }
        if (!roomFlags.whiteboardTab) {
            return;
        }
        client.sendCommand(offset + 17, participant.id);
    }

    /**
     * Sets the popup items for popupUser. Moderator items need a target who is not a moderator,
     * and the permission radio shows the highest right, load over clear over draw. Admins cannot
     * banish themselves.
     */
    private void updateUserMenu() {
        if (popupUser == null) {
            return;
        }
        boolean moderator = selfUser.isModerator();
        boolean admin = selfUser.isAdmin();
        boolean target = canTalkWith(popupUser);
        boolean pushable = canPush(popupUser);
        sendTextItem.setEnabled(target);
        sendPageItem.setEnabled(pushable);
        if (moderator) {
            muteAudioUserItem.setEnabled(!popupUser.isModerator());
            muteTextUserItem.setEnabled(!popupUser.isModerator());
            muteAudioUserItem.setSelected(popupUser.isAudioMuted());
            muteTextUserItem.setSelected(popupUser.isTextMuted());
            giveMicItem.setEnabled(popupUser.isRequesting() && !popupUser.hasMic());
            removeQueueItem.setEnabled(popupUser.isRequesting());
            volumeLowerItem.setEnabled(popupUser.hasMic());
            volumeRaiseItem.setEnabled(popupUser.hasMic());
            boolean enabled = roomFlags.whiteboardTab && !popupUser.isModerator();
            wbNoPermRadio.setEnabled(enabled);
            wbDrawRadio.setEnabled(enabled);
            wbDrawClearRadio.setEnabled(enabled);
            wbDrawClearLoadRadio.setEnabled(enabled);
            if (popupUser.canLoad()) {
                wbDrawClearLoadRadio.setSelected(true);
            } else if (popupUser.canClear()) {
                wbDrawClearRadio.setSelected(true);
            } else if (popupUser.canDraw()) {
                wbDrawRadio.setSelected(true);
            } else {
                wbNoPermRadio.setSelected(true);
            }
            if (admin) {
                promoteItem.setEnabled(!popupUser.isModerator());
                banishItem.setEnabled(!popupUser.equals(selfUser));
            }
        }
    }

    final void reportStatus(Participant participant, int status, int value) {
        client.sendRequestResult(participant.id, status, value);
    }

    /**
     * A null recipient is sent as target 0.
     */
    final void postMessage(String text, Color color, Participant recipient, int requestId, boolean isPrivate) {
        int target = (recipient == null) ? 0 : recipient.id;
        client.sendText(text, color, target, requestId, isPrivate);
    }

    /**
     * Navigates only while browsing is allowed for us.
     */
    public final void accept(String url) {
        if (browserEnabled) {
            browserPanel.navigate(url);
        }
    }

    /**
     * The level is remembered first so refreshMicLevels sees no change and does not move the
     * slider back.
     */
    final void setInputGainLevel(int level) {
        lastMicLevel = level;
        NativeLibrary.setMicLevel(level);
    }

    /**
     * The level is remembered first so refreshMicLevels sees no change and does not move the
     * speaker slider back.
     */
    final void setOutputGainLevel(int level) {
        lastSpeakerLevel = level;
        NativeLibrary.setSpeakerLevel(level);
    }

    public final void setInputLevel(int level) {
        userPanel.levelBar.setValue(level);
    }

    /**
     * Dropped silently when not connected.
     */
    final void sendDecision(int first, int second) {
        if (connected) {
            client.sendDecision(first, second);
        }
    }

    /**
     * Runs every 500 ms while screencasting and flips screencastBlinkOn, which swaps the tray icon
     * to produce the blink. Once screencasting ends, the next tick stops the timer.
     */
    final void toggleScreencastBlink() {
        if (screencasting) {
            screencastBlinkOn = !screencastBlinkOn;
        } else {
            screencastBlinkTimer.stop();
            screencastBlinkOn = false;
        }
        updateTrayIcon();
    }

    /**
     * Starts sharing our screen once: sets up capture and decoder for the region, shrinks the
     * frame to hide the tabs, hides the browser menus, starts the blink, and iconifies the frame
     * if the region overlaps it.
     */
    final void startScreencast(Rectangle bounds) {
        if (!screencasting && bounds != null) {
            if (screencastWindow == null) {
                screencastWindow = new RenderBuffer(getGraphicsConfiguration(), bounds);
            }
            screencastWindow.owner = this;
            if (null == screencastSender) {
                screencastSender = new FrameDecoderPanel();
            }
            if (recording && !recordingPaused) {
                screencastSender.setListener(recorder);
            }
            screencastSender.reset(null, getGraphicsConfiguration(), bounds.width, bounds.height);
            endScreencastItem.setEnabled(true);
            terminateScreencastItem.setEnabled(true);
            frameWidth = getBounds().width;
            frameHeight = getBounds().height;
            savedWidth = tabs.getWidth();
            savedHeight = tabs.getHeight();
            mainSplit.getLastDividerLocation();
            if (melmeRix.layout == 0) {
                // Example: a frame 1400 wide with tabs 900 wide becomes 500 wide.
                setSize(frameWidth - savedWidth, getHeight());
            } else {
                setSize(getWidth(), frameHeight - savedHeight);
            }
            screencastToolbar.setVisible(true);
            screencastButton.setSelected(true);
            // The menu state is saved so stopScreencast can restore it.
            browserMenuWasVisible = browserMenu.isVisible();
            browserMenu.setVisible(false);
            favoritesMenu.setVisible(false);
            screencasting = true;
            screencastBlinkTimer.start();
            if (bounds.intersects(getBounds())) {
                setExtendedState(ICONIFIED);
            }
            SwingUtilities.invokeLater(new BufferInitTask(this));
        }
    }

    /**
     * notifyViewers sends an end marker through onScreencastData; keepFrame opens the last decoded
     * image in the whiteboard when that tab exists. The frame size and menus are restored and the
     * decoder released under its lock.
     */
    final void stopScreencast(boolean notifyViewers, boolean keepFrame) {
        if (!screencasting) {
            return;
        }
        if (null != screencastWindow) {
            RenderBuffer window = screencastWindow;
            if (window.active) {
                window.active = false;
                window.target = null;
                if (notifyViewers) {
                    // Not through window.buffer: FrameSender may be writing a chunk header into it.
                    window.owner.onScreencastData(new byte[] {27, 2, 0, 0}, 0, 4);
                }
                window.owner = null;
            }
            screencastWindow = null;
        }
        endScreencastItem.setEnabled(false);
        terminateScreencastItem.setEnabled(false);
        screencastToolbar.setVisible(false);
        browserMenu.setVisible(browserMenuWasVisible);
        favoritesMenu.setVisible(browserMenuWasVisible);
        screencasting = false;
        whiteboardHandler.screencastStopped();
        if (melmeRix.layout == 0) {
            mainSplit.getLeftComponent().getWidth();
            setSize(frameWidth, getHeight());
        } else {
            mainSplit.getBottomComponent().getWidth();
            setSize(getWidth(), frameHeight);
        }
        if (keepFrame && roomFlags.whiteboardTab) {
            whiteboardHandler.openImage(screencastSender.image);
        }
        // The lock is the one onScreencastData takes, so no frame is decoded while the decoder is
        // released.
        synchronized (screencastSender) {
            screencastSender.release();
        }
        screencastSender = null;
        if (getExtendedState() == ICONIFIED) {
            setExtendedState(NORMAL);
        }
    }

    /**
     * Sends each chunk to the server and decodes key frames, type 4, and type 8 frames locally
     * past the 4-byte header. A zero length means the shared window closed, which ends the
     * screencast and keeps its last frame.
     */
    public final boolean onScreencastData(byte[] buf, int offset, int length) {
        screencastPending = false;
        if (length > 0) {
            sendData(buf, offset, length);
            byte type = buf[offset + 1];
            boolean keyFrame = 4 == type;
            // This runs on the sender thread; stopScreencast releases the decoder under its lock.
            FrameDecoderPanel panel = screencastSender;
            if ((keyFrame || 8 == type) && panel != null) {
                synchronized (panel) {
                    if (panel.isRunning()) {
                        panel.decode(keyFrame, buf, offset + 4, length - 4);
                    }
                }
            }
        } else {
            stopScreencast(true, true);
            showInfo("The screencast has ended because the shared window was closed.");
        }
        return true;
    }

    /**
     * A screencast from someone else starts or changes size: our own is stopped, the decoder is
     * sized, and it is shown now unless the Mac deferral is still pending.
     */
    public final void onResize(int w, int h) {
        if (screencasting) {
            stopScreencast(false, false);
        }
        if (null == screencastSender) {
            screencastSender = new FrameDecoderPanel();
        }
        if (recording && !recordingPaused) {
            screencastSender.setListener(recorder);
        }
        screencastSender.reset(null, getGraphicsConfiguration(), w, h);
        if (!screencastPending) {
            tabs.showScreencast(screencastSender);
        }
        terminateScreencastItem.setEnabled(true);
    }

    /**
     * Our own screencast goes through stopScreencast; a received one is removed from the tabs and
     * released.
     */
    public final void endScreencast() {
        terminateScreencastItem.setEnabled(false);
        if (screencasting) {
            stopScreencast(false, false);
            return;
        }
        tabs.showScreencast(null);
        screencastSender.release();
        screencastSender = null;
    }

    /**
     * Decodes a received frame only while the decoder runs.
     */
    public final void onScreencastFrame(boolean keyFrame, byte[] frame, int offset, int length) {
        if (screencastSender.isRunning()) {
            screencastSender.decode(keyFrame, frame, 4, length);
        }
    }

    void screencastButtonActionPerformed(ActionEvent evt) {
        if (screencasting) {
            stopScreencast(true, true);
        }
    }

    void sendTextActionPerformed(ActionEvent evt) {
        sendTalkRequest(popupUser);
    }

    void sendPageActionPerformed(ActionEvent evt) {
        Participant user = popupUser;
        if (canPush(user)) {
            chatPanel.openConversation(user, browserPanel.currentUrl);
        }
    }

    /**
     * Moderators only, and only for a user who is requesting but does not hold the microphone.
     */
    void giveMicActionPerformed(ActionEvent evt) {
        Participant user = popupUser;
        if (selfUser.isModerator() && !user.hasMic() && user.isRequesting()) {
            client.sendCommand(14, user.id);
        }
    }

    void removeQueueActionPerformed(ActionEvent evt) {
        sendRemoveFromQueue(popupUser);
    }

    void disconnectUserActionPerformed(ActionEvent evt) {
        sendDisconnect(popupUser);
    }

    void muteAudioUserActionPerformed(ActionEvent evt) {
        sendAudioMuteToggle(popupUser);
    }

    void muteTextUserActionPerformed(ActionEvent evt) {
        sendTextMuteToggle(popupUser);
    }

    void volumeLowerActionPerformed(ActionEvent evt) {
        sendVolumeLower(popupUser);
    }

    void volumeRaiseActionPerformed(ActionEvent evt) {
        sendVolumeRaise(popupUser);
    }

    void wbNoPermActionPerformed(ActionEvent evt) {
        sendWhiteboardPermission(popupUser, 0);
    }

    void wbDrawActionPerformed(ActionEvent evt) {
        sendWhiteboardPermission(popupUser, 1);
    }

    void wbDrawClearActionPerformed(ActionEvent evt) {
        sendWhiteboardPermission(popupUser, 2);
    }

    void wbDrawClearLoadActionPerformed(ActionEvent evt) {
        sendWhiteboardPermission(popupUser, 3);
    }

    /**
     * Admins only.
     */
    void promoteActionPerformed(ActionEvent evt) {
        Participant user = popupUser;
        if (selfUser.isAdmin()) {
            client.sendCommand(21, user.id);
        }
    }

    /**
     * Admins only.
     */
    void banishActionPerformed(ActionEvent evt) {
        Participant user = popupUser;
        if (selfUser.isAdmin()) {
            client.sendCommand(7, user.id);
        }
    }

    void awayPopupActionPerformed(ActionEvent evt) {
        setAwayChecked(awayPopupItem.isSelected());
    }

    void latchPopupActionPerformed(ActionEvent evt) {
        setLatched(latchPopupItem.isSelected());
    }

    void muteOutPopupActionPerformed(ActionEvent evt) {
        setAudioOutMuted(muteOutPopupItem.isSelected());
    }

    void endScreencastActionPerformed(ActionEvent evt) {
        if (screencasting) {
            stopScreencast(true, true);
        }
    }

    void exitPopupActionPerformed(ActionEvent evt) {
        disconnect();
    }

    /**
     * Starting needs record permission and a chosen folder; stopping closes the recorder and opens
     * its folder on Mac or Windows. Both paths end by resetting pause, syncing the controls and
     * sending the status word.
     */
    void recordActionPerformed(ActionEvent evt) {
        if (!recording) {
            if (!selfUser.canRecord()) {
                return;
            }
            JFileChooser chooser = new JFileChooser();
            File folder;
            if ((folder = PresentationWriter.getDefaultFolder()) != null) {
                chooser.setCurrentDirectory(folder);
            }
            recorder = new PresentationWriter(appTitle, homeUrl);
            chooser.setFileFilter(new ExtensionFileFilter(null, "Presentation Folder"));
            chooser.setDialogTitle("Save As");
            // The default name tries the timestamp alone, then with a to z appended, 27 names in
            // all. Example: if webcast<stamp> exists, webcast<stamp>a is offered; if all exist,
            // nothing is preselected.
            String[] suffixes = {"", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r",
                    "s", "t", "u", "v", "w", "x", "y", "z"};
            String baseName = "webcast" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            File target = null;
            int index = 0;
            while (target == null && index <= 26) {
                String path = chooser.getCurrentDirectory().getAbsolutePath() + File.separator + baseName + suffixes[index];
                if ((target = new File(path)).exists()) {
                    index++;
                    target = null;
                }
            }
            if (target != null) {
                chooser.setSelectedFile(target);
            }
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                String absolutePath = chooser.getSelectedFile().getAbsolutePath();
                // recording follows whether the folder opened, so a failure leaves the menu
                // unchecked.
                recording = recorder.open(new File(absolutePath));
                if (recording) {
                    recordStart = recorder.startTime;
                    updateAudioState();
                    // The current speaker is recorded at once, since setUserFlags only records
                    // speaker changes.
                    if (speaker != null) {
                        recorder.addSpeaker(speaker.name);
                    }
                }
                if (tabs.tabs.getSelectedIndex() > 0) {
                    browserPanel.recordPage();
                    whiteboardHandler.setRecorder(recorder);
                } else {
                    whiteboardHandler.setRecorder(recorder);
                    browserPanel.recordPage();
                }
                boolean receiving = screencastSender != null && screencastSender.isRunning();
                boolean hasSpeaker = speaker != null;
                // A received screencast feeds the recorder only while someone holds the
                // microphone.
                if (receiving && hasSpeaker) {
                    screencastSender.setListener(recorder);
                }
            }
        } else {
            // The decoder stops feeding the recorder before the recorder closes.
            recording = false;
            if (screencastSender != null) {
                screencastSender.setListener(null);
            }
            whiteboardHandler.stopRecording();
            recorder.close();
            recordStart = 0L;
            updateAudioState();
            try {
                if (melmeRix.isMac) {
                    String path = recorder.folder;
                    try {
                        FileManager.openURL("file://" + path);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                } else if (melmeRix.isWindows) {
                    Runtime.getRuntime().exec("explorer.exe \"" + recorder.folder + "\"");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        recordingPaused = false;
        recordingLabel.setEnabled(recording);
        recordingLabel.setText(melmeRix.getString("Recording"));
        recordItem.setSelected(recording);
        pauseRecordItem.setEnabled(recording);
        pauseRecordItem.setSelected(recordingPaused);
        updateTalkState();
    }

    /**
     * Pausing stops the decoder feeding the recorder; resuming reconnects it if the decoder runs.
     * The native layer gets the start time again, or 0 while paused.
     */
    void pauseRecordActionPerformed(ActionEvent evt) {
        if (recording) {
            recordingPaused = !recordingPaused;
            pauseRecordItem.setSelected(recordingPaused);
            recordingLabel.setText(recordingPaused ? melmeRix.getString("Paused") : melmeRix.getString("Recording"));
            updateAudioState();
            if (screencastSender != null) {
                if (recordingPaused) {
                    screencastSender.setListener(null);
                    return;
                }
                if (screencastSender.isRunning()) {
                    screencastSender.setListener(recorder);
                }
            }
        }
    }

    void awayActionPerformed(ActionEvent evt) {
        setAwayChecked(awayMenuItem.isSelected());
    }

    void muteOutActionPerformed(ActionEvent evt) {
        setAudioOutMuted(muteOutMenuItem.isSelected());
    }

    void latchActionPerformed(ActionEvent evt) {
        setLatched(latchMenuItem.isSelected());
    }

    void holdCtrlActionPerformed(ActionEvent evt) {
        setPressHoldKey(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_UNKNOWN);
    }

    void holdLeftCtrlActionPerformed(ActionEvent evt) {
        setPressHoldKey(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT);
    }

    void holdRightCtrlActionPerformed(ActionEvent evt) {
        setPressHoldKey(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT);
    }

    void holdShiftActionPerformed(ActionEvent evt) {
        setPressHoldKey(KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_UNKNOWN);
    }

    void holdLeftShiftActionPerformed(ActionEvent evt) {
        setPressHoldKey(KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT);
    }

    void holdRightShiftActionPerformed(ActionEvent evt) {
        setPressHoldKey(KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT);
    }

    /**
     * Key 0 selects the Disabled item and mode 0 in setPressHoldKey.
     */
    void holdDisabledActionPerformed(ActionEvent evt) {
        setPressHoldKey(0, 0);
    }

    void holdGlobalActionPerformed(ActionEvent evt) {
        setPressHoldGlobal(true);
    }

    void holdApplicationOnlyActionPerformed(ActionEvent evt) {
        setPressHoldGlobal(false);
    }

    void soundAlwaysActionPerformed(ActionEvent evt) {
        setSoundEffectsMode(2);
    }

    void soundWhenAwayActionPerformed(ActionEvent evt) {
        setSoundEffectsMode(1);
    }

    void soundNeverActionPerformed(ActionEvent evt) {
        setSoundEffectsMode(0);
    }

    /**
     * Each sound checkbox persists at once under its own key.
     */
    void soundMicOnActionPerformed(ActionEvent evt) {
        soundMicOn = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("SoundMicrophoneOn", soundMicOn);
    }

    void soundMicLostActionPerformed(ActionEvent evt) {
        soundMicLost = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("SoundMicrophoneLost", soundMicLost);
    }

    void soundUnreadActionPerformed(ActionEvent evt) {
        soundUnreadText = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("SoundUnreadTExt", soundUnreadText);
    }

    void soundUserEnteredActionPerformed(ActionEvent evt) {
        soundUserEntered = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("SoundUserEntered", soundUserEntered);
    }

    void soundUserLeftActionPerformed(ActionEvent evt) {
        soundUserLeft = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("SoundUserLeft", soundUserLeft);
    }

    /**
     * Each text option persists and updates the chat panel at once; emoticons also need the room
     * flag.
     */
    void textTimestampActionPerformed(ActionEvent evt) {
        textTimestamps = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("TextTimestamp", textTimestamps);
        chatPanel.timestamps = textTimestamps;
    }

    void textColorsActionPerformed(ActionEvent evt) {
        textColors = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("TextColors", textColors);
        chatPanel.coloredText = textColors;
    }

    void textEmoticonsActionPerformed(ActionEvent evt) {
        textEmoticons = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("TextEmoticons", textEmoticons);
        chatPanel.setEmoticons(textEmoticons && roomFlags.emoticons);
    }

    void textTabsActionPerformed(ActionEvent evt) {
        textTabs = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("TextTabs", textTabs);
        chatPanel.setUseTabs(textTabs);
    }

    void textEnterLeaveActionPerformed(ActionEvent evt) {
        textEnterLeave = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("TextEnterLeave", textEnterLeave);
        chatPanel.enterLeave = textEnterLeave;
    }

    void textHighlightActionPerformed(ActionEvent evt) {
        textHighlight = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
        prefs.putBoolean("TextHighlight", textHighlight);
        chatPanel.highlight = textHighlight;
    }

    /**
     * Each language item passes its two-letter code, the same codes the constructor matches.
     */
    void langArabicActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("ar");
    }

    void langChineseActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("zh");
    }

    void langEnglishActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("en");
    }

    void langFrenchActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("fr");
    }

    void langGermanActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("de");
    }

    void langHebrewActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("iw");
    }

    void langHindiActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("hi");
    }

    void langHungarianActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("hu");
    }

    void langJapaneseActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("ja");
    }

    void langRussianActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("ru");
    }

    void langSpanishActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("es");
    }

    void langTurkishActionPerformed(ActionEvent evt) {
        melmeRix.setLanguage("tr");
    }

    /**
     * Shows a fixed message; no language is added.
     */
    void newLanguageActionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(this, "Contact support to request a new language translation", appTitle,
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the system mixer on Windows, with a different command when isVista is set; failures
     * are ignored.
     */
    void micVolumeMenuActionPerformed(ActionEvent evt) {
        if (melmeRix.isWindows) {
            Runtime runtime = Runtime.getRuntime();
            String command;
            if (melmeRix.isVista) {
                command = "rundll32.exe shell32.dll,Control_RunDLL mmsys.cpl,,1";
            } else {
                command = "sndvol32.exe -r";
            }
            try {
                runtime.exec(command);
            } catch (Throwable ex) {
            }
        }
    }

    void exitActionPerformed(ActionEvent evt) {
        disconnect();
    }

    /**
     * Closes the current socket; any error, including no connection, is ignored.
     */
    void reconnectActionPerformed(ActionEvent evt) {
        try {
            pendingConnection.socket.close();
        } catch (Throwable ex) {
        }
    }

    void homeActionPerformed(ActionEvent evt) {
        browserPanel.navigate(homeUrl);
    }

    void stopActionPerformed(ActionEvent evt) {
        browserPanel.stop();
    }

    void reloadActionPerformed(ActionEvent evt) {
        browserPanel.reload();
    }

    void backActionPerformed(ActionEvent evt) {
        browserPanel.goBackPage();
    }

    void forwardActionPerformed(ActionEvent evt) {
        browserPanel.goForwardPage();
    }

    void openWhiteboardActionPerformed(ActionEvent evt) {
        browserPanel.openCurrentPage();
    }

    /**
     * Opens the presentation chooser with handler 1.
     */
    void openPresentationActionPerformed(ActionEvent evt) {
        chooseFile(1);
    }

    void prevSlideActionPerformed(ActionEvent evt) {
        browserPanel.previousSlide();
    }

    void nextSlideActionPerformed(ActionEvent evt) {
        browserPanel.nextSlide();
    }

    /**
     * Opens the search form for the text log.
     */
    void showLogActionPerformed(ActionEvent evt) {
        showTextLog(false);
    }

    void chatConversationsActionPerformed(ActionEvent evt) {
        chatPanel.tabs.grabFocus();
    }

    /**
     * A tab with an icon is unread (onChatText sets blinkIcon), so the leftmost such tab is
     * selected.
     */
    void nextUnreadActionPerformed(ActionEvent evt) {
        ChatPanel panel = chatPanel;
        int tabCount = panel.tabs.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            if (null != panel.tabs.getIconAt(i)) {
                panel.tabs.setSelectedIndex(i);
                panel.tabs.grabFocus();
                return;
            }
        }
    }

    void chatDisplayActionPerformed(ActionEvent evt) {
        ((ConversationPanel) chatPanel.tabs.getSelectedComponent()).requestTextFocus();
    }

    void chatSendToActionPerformed(ActionEvent evt) {
        chatPanel.recipientBox.grabFocus();
    }

    void chatTypingActionPerformed(ActionEvent evt) {
        chatPanel.inputArea.requestTextFocus();
    }

    void userDisplayActionPerformed(ActionEvent evt) {
        userPanel.itemList.grabFocus();
    }

    void micVolumeActionPerformed(ActionEvent evt) {
        userPanel.micSlider.grabFocus();
    }

    void speakerVolumeActionPerformed(ActionEvent evt) {
        userPanel.speakerSlider.grabFocus();
    }

    void browserAddressActionPerformed(ActionEvent evt) {
        browserPanel.focusAddress();
    }

    void browserWindowActionPerformed(ActionEvent evt) {
        browserPanel.focusPage();
    }

    /**
     * Turning synchronized browsing on is limited to once per second. A change updates the label,
     * the browser and the status word.
     */
    void syncBrowseActionPerformed(ActionEvent evt) {
        boolean selected;
        if ((selected = syncBrowseItem.isSelected()) != syncBrowsing) {
            if (selected && !allowAction(evt, 1000)) {
                syncBrowseItem.setSelected(false);
                return;
            }
            syncBrowsing = selected;
            syncBrowseLabel.setEnabled(syncBrowsing);
            browserPanel.setSyncBrowsing(syncBrowsing);
            updateTalkState();
        }
    }

    /**
     * The checkbox is not committed locally. setRoomFlags sets it from the room flags the server sends
     * back, and the same holds for moderated text and the two mute-all items.
     */
    void lockRoomActionPerformed(ActionEvent evt) {
        boolean selected;
        if ((selected = lockRoomItem.isSelected()) != roomFlags.locked) {
            if (selected && !allowAction(evt, 1000)) {
                lockRoomItem.setSelected(false);
                return;
            }
            client.setRoomLocked(selected);
        }
    }

    void moderateTextActionPerformed(ActionEvent evt) {
        boolean selected;
        if ((selected = moderateTextItem.isSelected()) != roomFlags.moderatedText) {
            if (selected && !allowAction(evt, 1000)) {
                moderateTextItem.setSelected(false);
                return;
            }
            client.setModeratedText(selected);
        }
    }

    /**
     * Admins only; clears the server text log through the same request a search uses.
     */
    void clearLogActionPerformed(ActionEvent evt) {
        if (selfUser.isAdmin()) {
            showTextLog(true);
        }
    }

    /**
     * Disables both end items and asks the server to end the screencast.
     */
    void terminateScreencastActionPerformed(ActionEvent evt) {
        endScreencastItem.setEnabled(false);
        terminateScreencastItem.setEnabled(false);
        client.terminateScreencast();
    }

    /**
     * Opens a new poll dialog when none is open, otherwise closes the open poll.
     */
    void newPollActionPerformed(ActionEvent evt) {
        if (pollId < 0) {
            new PollDialog(this, false);
            return;
        }
        onPollUpdate(null, null);
    }

    void takeMicActionPerformed(ActionEvent evt) {
        sendRemoveFromQueue(speaker);
    }

    void muteSpeakerActionPerformed(ActionEvent evt) {
        sendAudioMuteToggle(speaker);
    }

    void disconnectSpeakerActionPerformed(ActionEvent evt) {
        sendDisconnect(speaker);
    }

    void raiseSpeakerVolumeActionPerformed(ActionEvent evt) {
        sendVolumeRaise(speaker);
    }

    void lowerSpeakerVolumeActionPerformed(ActionEvent evt) {
        sendVolumeLower(speaker);
    }

    /**
     * A null target is sent as 0.
     */
    void clearQueueActionPerformed(ActionEvent evt) {
        sendRemoveFromQueue(null);
    }

    void muteAllTextActionPerformed(ActionEvent evt) {
        boolean selected;
        if ((selected = muteAllTextItem.isSelected()) != roomFlags.muteAllText) {
            if (selected && !allowAction(evt, 1000)) {
                muteAllTextItem.setSelected(false);
                return;
            }
            client.setMuteAllText(selected);
        }
    }

    void muteAllAudioActionPerformed(ActionEvent evt) {
        boolean selected;
        if ((selected = muteAllAudioItem.isSelected()) != roomFlags.muteAllAudio) {
            if (selected && !allowAction(evt, 1000)) {
                muteAllAudioItem.setSelected(false);
                return;
            }
            client.setMuteAllAudio(selected);
        }
    }

    /**
     * A null target is sent as 0.
     */
    void disconnectAllActionPerformed(ActionEvent evt) {
        sendDisconnect(null);
    }

    /**
     * Loads the help URL in the browser tab even during synchronized browsing, unlike loadPage.
     */
    void onlineHelpActionPerformed(ActionEvent evt) {
        tabs.selectTab(browserPanel);
        browserPanel.load("^" + helpUrl, null);
    }

    void aboutActionPerformed(ActionEvent evt) {
        showAbout();
    }

    /**
     * Moves and resizes are saved right away.
     */
    void formComponentMoved(ComponentEvent evt) {
        saveWindowBounds();
    }

    void formComponentResized(ComponentEvent evt) {
        saveWindowBounds();
    }

    /**
     * Closes the whiteboard's popups and the tray menu.
     */
    void hidePopups(WindowEvent evt) {
        whiteboardHandler.closePopups();
        trayPopupMenu.setVisible(false);
    }

    /**
     * Closing the window runs the full shutdown.
     */
    void formWindowClosing(WindowEvent evt) {
        disconnect();
    }
}
