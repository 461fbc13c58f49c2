/*
 * Starts the program and holds its shared settings. main sets Swing popup and look options,
 * refuses Windows NT 4, requires Java Web Start to be online, loads the native library and, unless
 * the first argument is "rm=1", registers app for later launches. Launch arguments go to
 * newActivation, which parses them into the static settings, exits unless a server and a non-zero
 * room are given, and queues a StartupTask. createWindow swaps in a fresh MainFrame, closeFrame
 * ends the process when the main window closes, and getString serves text from a lazily loaded
 * bundle.
 */
package melmerix;

import java.awt.Color;
import java.awt.EventQueue;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.SingleInstanceListener;
import javax.jnlp.SingleInstanceService;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * The single object is kept in both app and instance; as a SingleInstanceListener it receives the
 * arguments of later launches through newActivation.
 */
public class melmeRix implements SingleInstanceListener
{
    public static melmeRix instance;

    public MainFrame activeWindow;
    public static int version;
    public MainFrame mainWindow;
    private SingleInstanceService singleInstanceService;
    public static String versionString;

    /**
     * Any failure reading or parsing java.version is printed and counts as older than 1.7; isJava7
     * caches the result at class load.
     */
    private static boolean isJava7Plus()
    {
        boolean result;
        try
        {
            // ".0." makes up missing dots: "21" reads as 21.0.
            String version = System.getProperty("java.version") + ".0.";
            // Keeps the text up to the second dot: "1.7.0_80" gives 1.7 and "11.0.2" gives 11.0.
            float fullVersion = Float.parseFloat(version.substring(0, version.indexOf('.', version.indexOf('.') + 1)));
            if (fullVersion >= (float) 1.7)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Runs from the initializer of app, before later statics such as rootPrefs are set, so it
     * touches only instance and the version fields.
     */
    public melmeRix()
    {
        instance = this;
        // Version packed as one byte per component: major.minor.patch.build
        version = ((5 << 24) | (4 << 16) | (2 << 8) | (8));
        versionString = (version >>> 24) + "." + ((version >> 16) & 255) + "." + ((version >> 8) & 255) + "." + (version & 255);

        System.out.println("melmeRix Web Conference " + versionString);
        System.out.println(System.getProperty("os.name") + " " + System.getProperty("os.version"));
    }

    /**
     * Shows a modal error box captioned with title, then ends the process with status 0, so a
     * caller never continues past it.
     */
    private static void showFatalError(String error)
    {
        JOptionPane.showMessageDialog(null, error, title, JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }
    
    public static void main(String args[])
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Throwable t)
        {
            // A failed look-and-feel switch is ignored and the default look stays.
            ;
        }
        // Heavyweight popups for menus and tooltips keep them from being hidden behind heavyweight
        // components.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        // Windows NT 4 is not supported:
        if (isWindowsNt4)
        {
            JOptionPane.showMessageDialog(null, System.getProperty("os.name") + " is not supported.", title, JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        
        System.setProperty("apple.awt.use-file-dialog-packages", "true");
        System.setProperty("apple.awt.showGrowBox", "true");

        try
        {
            // Outside Java Web Start the lookup throws, so that case also ends here with the
            // offline message.
            BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            if (bs.isOffline())
                throw new Exception("offline");
        }
        catch (Throwable t2)
        {
            showFatalError("Java Web Start reports that it is offline.  Check your network connection and re-launch the application.");
        }

        NativeBridge.loadNativeLibrary();

        try
        {
            // With no arguments, args[0] throws and the catch decides: on Mac newActivation still
            // runs, elsewhere the app ends with an error.
            if (args[0].compareToIgnoreCase("rm=1") == 0)
            {
                System.out.println("multi instance mode");
            }
            else
            {
                // Registering sends the arguments of any later launch to newActivation on this
                // running instance; closeFrame unregisters it.
                app.singleInstanceService = (SingleInstanceService) ServiceManager.lookup("javax.jnlp.SingleInstanceService");
                app.singleInstanceService.addSingleInstanceListener(app);
            }
            app.newActivation(args);
        }
        catch (Throwable t3)
        {
            if (isMac)
            {
                // Launch without Java Web Start single instance service support
                app.newActivation(args);
            }
            else
            {
                showFatalError("Unable to connect to Java Web Start SingleInstanceService.  Please check your Java installation.");
            }
        }
    }

    /**
     * Only the main window ends the process; any other frame passed in is left as is. The listener
     * is removed and both fields are cleared before dispose and exit.
     */
    final void closeFrame(MainFrame win)
    {
        if (win == mainWindow)
        {
            if (singleInstanceService != null)
            {
                singleInstanceService.removeSingleInstanceListener(this);
            }
            mainWindow = null;
            activeWindow = null;
            win.dispose();
            System.exit(0);
        }
    }
    
    /**
     * Both fields are cleared before disconnect runs on the old frame, so during that call they no
     * longer point at it.
     */
    final void createWindow()
    {
        if (mainWindow != null)
        {
            // Terminate the prior instance
            MainFrame oldWindow = mainWindow;

            mainWindow = null;
            activeWindow = null;

            oldWindow.disconnect();
        }

        // Create main frame:
        mainWindow = new MainFrame();
        activeWindow = mainWindow;
        // Show frame:
        mainWindow.setVisible(true);
    }
    
    // SingleInstanceListener methods
    @Override
    public void newActivation(String[] args)
    {
        String arg;
        int eqSign;
        HashMap<String, String> options = new HashMap<String, String>();
        // Arguments are read as key=value: entries without '=' or starting with it are skipped,
        // keys are trimmed and lowercased, and only a key's first occurrence counts. For example
        // "Server=host:8080" stores "host" under "server".
        for (int i = 0; i < args.length; ++i)
        {
            arg = args[i];
            if ((eqSign = arg.indexOf("=")) <= 0)
                continue;
            
            String key = arg.substring(0, eqSign).trim().toLowerCase();
            if (options.containsKey(key))
                continue;
            
            String val = null;
            // indexOf always returns an index below the length, so val is set here, to an empty
            // string for an argument like "key=".
            if (eqSign < arg.length())
            {
                val = arg.substring(eqSign + 1);
            }
            
            // Remove port number from the supplied server string, if specified:
            if (key.compareTo("server") == 0 && val.length() > 0 && (eqSign = val.indexOf(':')) > 0)
            {
                val = val.substring(0, eqSign);
            }
            
            options.put(key, val);
        }
        server = ValueParser.firstNonEmpty(options.get("server"), null);
        borderColor1 = ValueParser.parseColor(options.get("color1"), 0, 0, 102);
        borderColor2 = ValueParser.parseColor(options.get("color2"), 204, 204, 204);
        title = ValueParser.firstNonEmpty(options.get("title"), "Web Conference Room");
        loginPrompt = ValueParser.firstNonEmpty(options.get("prompt"), "Login");
        logo = ValueParser.firstNonEmpty(options.get("logo"), null);
        icon = ValueParser.firstNonEmpty(options.get("icon"), null);
        emoticonImageDir = ValueParser.firstNonEmpty(options.get("emoimage"), "/melmerix/images/emoticons/");
        emoticonTagsFile = ValueParser.firstNonEmpty(options.get("emotags"), "/melmerix/images/emotags.txt");
        user = ValueParser.firstNonEmpty(options.get("user"), null);
        // Unlike the other settings, the password is stored as given, including null when absent.
        password = options.get("pass");
        // The 0 default counts as no room in the exit check below.
        room = ValueParser.parseHexLong(options.get("room"), 0L);
        tabsPercent = ValueParser.parseIntOr(options.get("wbsize"), 70);
        chatPercent = ValueParser.parseIntOr(options.get("tcsize"), 60);
        // Layout is 1 only when the value is "top" in any letter case, otherwise 0.
        layout = ValueParser.firstNonEmpty(options.get("layout"), "").compareToIgnoreCase("top") == 0 ? 1 : 0;

        // Update border with the supplied colors:
        panelBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor1, 3), BorderFactory.createLineBorder(borderColor2, 2));

        // Exit if no server or room was supplied
        if (server == null || 0L == room)
        {
            // This also runs for later launches, so an activation lacking a server or room ends
            // the already running application.
            System.exit(0);
        }

        // The rest of startup runs later on the Swing event thread through StartupTask.
        EventQueue.invokeLater(new StartupTask(this));
    }

    // Writes at most fieldSize - 1 characters as 16-bit units, zero-padded to fieldSize units
    public static void putPaddedString(ByteBuffer buffer, String name, int fieldSize)
    {
        int i, length = name.length();
        
        // Truncation leaves room for at least one zero unit: fieldSize 4 with "abcdef" writes a,
        // b, c, 0, which is 8 bytes in the buffer's byte order.
        if (length >= fieldSize)
            length = fieldSize - 1;

        for (i = 0; i < length; ++i)
        {
            buffer.putShort((short) name.charAt(i));
        }

        for (; i < fieldSize; ++i)
        {
            buffer.putShort((short) 0);
        }
    }
    
    /**
     * Does nothing if lang equals language. Otherwise it stores lang and drops the bundle so the
     * next getString reloads it and updates language; Windows then queues a TaskRunner, while
     * other systems show a notice and disconnect the main window.
     */
    static void setLanguage(String lang)
    {
        if (lang.compareTo(language) == 0)
            return;
            
        rootPrefs.put("language", lang);
        messages = null; // language preference changed - reload string bundle
        if (melmeRix.isWindows)
        {
            EventQueue.invokeLater(new TaskRunner());
        }
        else
        {
            JOptionPane.showMessageDialog(null, "The new language will become active upon your next login.", melmeRix.title, JOptionPane.INFORMATION_MESSAGE);
            app.mainWindow.disconnect();
        }
    }
    
    public static String getString(String msg)
    {
        if (messages == null)
        {
            // The stored preference wins; otherwise the first two letters of the default locale's
            // language, such as "fr", are used, and the default locale is switched to match.
            language = rootPrefs.get("language", Locale.getDefault().getLanguage().substring(0, 2));
            Locale locale;
            Locale.setDefault(locale = new Locale(language));
            messages = ResourceBundle.getBundle("melmerix/Bundle", locale);
        }
        
        return messages.getString(msg);
    }
    
    /**
     * This is the first static initializer among these fields, so the constructor runs before the
     * fields below get their values.
     */
    public static melmeRix app = new melmeRix();
    /**
     * rootPrefs and prefs name the same "melmerix" node under the user root, where the language
     * choice is kept.
     */
    public static Preferences rootPrefs, prefs = rootPrefs = Preferences.userRoot().node("melmerix");
    private static Color borderColor1 = Color.BLUE;
    public static Color borderColor2 = Color.PINK;
    public static String title;
    public static String loginPrompt;
    public static String logo;
    public static String icon;
    public static String user;
    public static String password;
    public static String server;
    public static long room;
    public static int tabsPercent;
    public static int chatPercent;
    public static int layout;
    public static String emoticonImageDir;
    public static String emoticonTagsFile;

    /**
     * Built at class load from the initial BLUE and PINK; newActivation replaces it using the
     * color1 and color2 arguments.
     */
    public static AbstractBorder panelBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(melmeRix.borderColor1, 3),
        BorderFactory.createLineBorder(melmeRix.borderColor2, 2));
    public static final boolean isMac = System.getProperty("os.name").startsWith("Mac OS X");
    private static boolean isMacPpc = isMac && System.getProperty("os.arch").startsWith("ppc");
    public static final boolean isMacIntel = isMac && !isMacPpc;
    public static final boolean is64Bit = (64 == Integer.valueOf(System.getProperty("sun.arch.data.model")).intValue());
    private static boolean is32Bit = (32 == Integer.valueOf(System.getProperty("sun.arch.data.model")).intValue());
    public static final boolean isMac32Bit = isMac && is32Bit;
    public static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    public static final boolean isWindows32Bit = isWindows && is32Bit;
    public static final boolean isLinux = System.getProperty("os.name").startsWith("Linux");
    private static String osVersion = System.getProperty("os.version");
    /**
     * The major version of os.version is compared, so 5.x, 6.x and 10.0 all count here.
     */
    private static boolean isWindowsPostXp = isWindows && ValueParser.parseIntOr(osVersion.split("\\.")[0], 0) > 4;
    private static boolean isWindowsNt4 = isWindows && osVersion.startsWith("4.");
    public static final boolean isVista = isWindows && osVersion.startsWith("6.");
    public static final boolean isJava7 = isJava7Plus();
    public static int platformId;
    /**
     * What the native library offers. NativeBridge.loadNativeLibrary sets them before the first
     * window opens.
     */
    public static boolean screencastSupported, nativeSnapshot, altPlatform, audioDisabled, recordingDisabled;

    /**
     * Packs platformId big-endian: the top byte is an OS code (NT4 1, later Windows 2, Mac PPC 3,
     * Mac Intel 4), then up to three os.version parts, zero-filled. Windows "10.0" gives
     * 0x020A0000; when no code applies nothing is written first, so Linux "5.15" gives 0x050F0000.
     */
    static
    {
        boolean isWindows2000 = isWindows && osVersion.startsWith("5.0"); // '5.0' means Windows 2000
        boolean isWindowsXP = isWindows && osVersion.startsWith("5.1"); // '5.1' means Windows XP

        ByteBuffer buffer = ByteBuffer.allocate(4);
        if (isWindowsNt4)
        {
            buffer.put((byte) 0x01);
        }
        else if (isWindowsPostXp)
        {
            buffer.put((byte) 0x02);
        }
        else if (isMacPpc)
        {
            buffer.put((byte) 0x03);
        }
        else if (isMacIntel)
        {
            buffer.put((byte) 0x04);
        }
        
        String[] osVersionSegments = osVersion.split("\\.");
        int count = Math.min(3, osVersionSegments.length);
        int i;
        
        for (i = 0; i < count; ++i)
        {
            // The byte cast keeps only the low 8 bits, so a version part of 300 is stored as 44.
            buffer.put((byte) (ValueParser.parseIntOr(osVersionSegments[i], 0)));
        }
        for (; i < 3; ++i)
        {
            buffer.put((byte) 0);
        }

        platformId = buffer.getInt(0);
    }

    /**
     * Stays "en" until getString loads a bundle, and setLanguage compares against it.
     */
    static String language = "en";
    /**
     * Null means getString must load the bundle; setLanguage resets it to force a reload.
     */
    private static ResourceBundle messages = null;
}
