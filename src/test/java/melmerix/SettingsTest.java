package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.countPlays;
import static melmerix.Conference.field;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Settings, language and window, with alice (started as the program starts) and bob in room 1.
 * The preferences of this JVM live in a folder of their own. The last tests start the program
 * again with other options, which replaces alice's window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {
    static Conference c;
    static MainFrame alice, bob;

    @BeforeAll
    static void join() throws Exception {
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory(Path.of("target"), "prefs").toString());
        c = new Conference();
        alice = c.join("alice");
        bob = c.join("bob");
        await(() -> call(() -> bob.getParticipant(alice.clientId) != null && alice.getParticipant(bob.clientId) != null));
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    // ---- one test a job

    @Test
    @Order(2)
    void textMessagingSettingsDecideWhatChatShowsAndAreKept() throws Exception {
        await(() -> call(() -> bob.roomFlags.emoticons));
        run(() -> {
            bob.textTimestampItem.doClick();
            bob.textColorsItem.doClick();
            bob.textEmoticonsItem.doClick();
            bob.textTabsItem.doClick();
            bob.textEnterLeaveItem.doClick();
            bob.textHighlightItem.doClick();
            alice.chatPanel.textColor = new Color(0xC00000);
        });
        say(alice, null, "plain :) words");
        say(alice, bob, "for bob");
        ChatTest.awaitShown(bob, 0, "[alice (private)] for bob");
        String shown = ChatTest.shown(bob, 0);
        assertTrue(shown.contains("\n[alice] plain :) words\n"), shown);
        assertEquals(1, (int) call(() -> bob.chatPanel.tabs.getTabCount()));
        assertEquals(Color.BLACK, call(() -> StyleConstants.getForeground(
                ChatTest.tab(bob, 0).document.getCharacterElement(shown.indexOf("plain")).getAttributes())));
        assertFalse(call(() -> bob.chatPanel.emoticonButton.isVisible()));
        MainFrame carol = c.join("carol");
        ChatTest.awaitShown(bob, 0, "carol joined");

        // The next start reads them back.
        try {
            assertFalse(call(() -> carol.textTimestampItem.isSelected() || carol.textColorsItem.isSelected()
                    || carol.textEmoticonsItem.isSelected() || carol.textTabsItem.isSelected()));
            assertTrue(call(() -> carol.textEnterLeaveItem.isSelected() && carol.textHighlightItem.isSelected()));
            ChatPanel chat = carol.chatPanel;
            assertFalse(chat.timestamps || chat.coloredText || chat.emoticons || chat.multiTab);
            assertTrue(chat.enterLeave && chat.highlight);
            say(alice, null, "to carol :)");
            ChatTest.awaitShown(carol, 0, "\n[alice] to carol :)\n");
        } finally {
            run(() -> {
                for (JMenuItem i : new JMenuItem[] { bob.textTimestampItem, bob.textColorsItem, bob.textEmoticonsItem,
                        bob.textTabsItem, bob.textEnterLeaveItem, bob.textHighlightItem }) {
                    i.doClick();
                }
            });
            leave(carol);
        }
        // Back on: time, colour and emoticon image again.
        say(alice, null, "back :) again");
        ChatTest.awaitShown(bob, 0, "] back \uFFFC again");
        String again = ChatTest.shown(bob, 0);
        assertTrue(Pattern.compile("(?s).*\n\\d\\d:\\d\\d:\\d\\d \\[alice\\] back \uFFFC again\n.*").matcher(again).matches(), again);
        assertEquals(new Color(0xC00000), call(() -> StyleConstants.getForeground(
                ChatTest.tab(bob, 0).document.getCharacterElement(again.indexOf("back")).getAttributes())));
        run(() -> alice.chatPanel.textColor = Color.BLACK);
    }

    @Test
    @Order(3)
    void soundEffectsSettingsDecideWhichSoundsPlayAndAreKept() throws Exception {
        AtomicInteger enter = countPlays(bob, "enterClip"), left = countPlays(bob, "leaveClip"), talk = countPlays(bob, "talkClip"), bump = countPlays(bob, "bumpClip");
        run(() -> {
            bob.soundAlwaysRadio.doClick();
            bob.soundUserEnteredItem.doClick();
            bob.soundUserLeftItem.doClick();
        });
        MainFrame dora = c.join("dora");
        await(() -> enter.get() > 0);
        leave(dora);
        await(() -> left.get() > 0);

        // Never: nothing plays.
        run(() -> bob.soundNeverRadio.doClick());
        int entered = enter.get();
        MainFrame erin = c.join("erin");
        await(() -> call(() -> bob.getParticipant(erin.clientId) != null));

        // The next start reads them back.
        assertTrue(call(() -> erin.soundNeverRadio.isSelected() && erin.soundUserEnteredItem.isSelected()
                && erin.soundUserLeftItem.isSelected() && erin.soundMicOnItem.isSelected()));
        leave(erin);
        assertEquals(entered, enter.get());

        // When I am not Speaking: the talk sound plays as the microphone comes, then nothing while it is on.
        run(() -> {
            bob.soundWhenAwayRadio.doClick();
            bob.latchMenuItem.doClick();
        });
        await(() -> talk.get() > 0);
        MainFrame fred = c.join("fred");
        await(() -> call(() -> bob.getParticipant(fred.clientId) != null));
        assertEquals(entered, enter.get());
        leave(fred);

        // Always: the moderator takes the microphone away and the lost sound plays; with
        // Microphone On and Microphone Lost off neither plays.
        run(() -> {
            bob.soundAlwaysRadio.doClick();
            alice.takeMicItem.doClick();
        });
        await(() -> bump.get() > 0);
        run(() -> {
            bob.soundMicOnItem.doClick();
            bob.soundMicLostItem.doClick();
        });
        int talks = talk.get(), bumps = bump.get();
        Thread.sleep(1000); // the latch comes on at most once a second
        run(() -> bob.latchMenuItem.doClick());
        await(() -> call(() -> bob.selfUser.hasMic()));
        run(() -> alice.takeMicItem.doClick());
        await(() -> call(() -> !bob.latched));
        assertEquals(talks, talk.get());
        assertEquals(bumps, bump.get());
        run(() -> {
            for (JMenuItem i : new JMenuItem[] { bob.soundWhenAwayRadio, bob.soundMicOnItem, bob.soundMicLostItem,
                    bob.soundUserEnteredItem, bob.soundUserLeftItem }) {
                i.doClick();
            }
        });
    }

    @Test
    @Order(4)
    void windowMenuFocusShortcutsMoveTheFocus() throws Exception {
        Robot robot = new Robot();
        run(bob::toFront);
        Point p = call(() -> bob.userPanel.itemList.getLocationOnScreen());
        robot.mouseMove(p.x + 5, p.y + 5);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        await(() -> call(bob::isFocused));
        Object[][] keys = {
            { KeyEvent.VK_U, bob.userPanel.itemList },
            { KeyEvent.VK_E, bob.chatPanel.tabs },
            { KeyEvent.VK_T, bob.chatPanel.inputArea.textPane },
            { KeyEvent.VK_S, bob.chatPanel.recipientBox },
            { KeyEvent.VK_Y, ChatTest.tab(bob, 0).textPane },
            { KeyEvent.VK_J, bob.userPanel.micSlider },
            { KeyEvent.VK_K, bob.userPanel.speakerSlider },
            { KeyEvent.VK_A, bob.browserPanel.urlField },
            { KeyEvent.VK_F5, ((cM) bob.browserPanel.fxBrowser).fxPanel },
        };
        for (Object[] k : keys) {
            robot.keyPress(KeyEvent.VK_ALT);
            robot.keyPress((int) k[0]);
            robot.keyRelease((int) k[0]);
            robot.keyRelease(KeyEvent.VK_ALT);
            Component target = (Component) k[1];
            await(() -> call(() -> target == KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()));
        }
    }

    @Test
    @Order(5)
    void windowBoundsAreKeptAndUsedOnlyIfTheyFitTheScreen() throws Exception {
        Rectangle at = new Rectangle(40, 50, 900, 700);
        run(() -> bob.setBounds(at));
        await(() -> melmeRix.prefs.getInt("posLeft", -1) == 40 && melmeRix.prefs.getInt("posWidth", -1) == 900
                && melmeRix.prefs.getInt("posTop", -1) == 50 && melmeRix.prefs.getInt("posHeight", -1) == 700);
        MainFrame ivy = c.join("ivy");
        assertEquals(at, call(ivy::getBounds));
        assertEquals(Frame.NORMAL, (int) call(ivy::getExtendedState));
        leave(ivy);

        // A rectangle past the screen's right edge, or none stored: maximized.
        int screen = Toolkit.getDefaultToolkit().getScreenSize().width;
        melmeRix.prefs.putInt("posLeft", screen - 100);
        MainFrame jim = c.join("jim");
        assertNotEquals(screen - 100, (int) call(jim::getX));
        leave(jim);
    }

    @Test
    @Order(7)
    void languageIsStoredTheUserToldAndDisconnectedAndTheNextStartUsesIt() throws Exception {
        MainFrame gus = c.join("gus");
        await(() -> call(() -> bob.getParticipant(gus.clientId) != null));
        JOptionPane told = asMainWindow(gus, () -> gus.langGerman.doClick());
        assertEquals("The new language will become active upon your next login.", told.getMessage());
        await(() -> call(() -> !gus.isDisplayable() && bob.getParticipant(gus.clientId) == null));
        assertEquals("de", melmeRix.rootPrefs.get("language", null));

        // The next start: no German bundle here, so the English one is used.
        MainFrame hal = c.join("hal");
        assertEquals(Locale.GERMAN, Locale.getDefault());
        assertTrue(call(() -> hal.langGerman.isSelected()));
        assertEquals("Exit", melmeRix.getString("Exit"));
        // The language in use again: nothing happens.
        assertNull(asMainWindow(hal, () -> hal.langGerman.doClick()));
        assertTrue(call(hal::isDisplayable));
        leave(hal);
    }

    @Test
    @Order(8)
    void splitLayoutFollowsLayoutWbsizeAndTcsize() throws Exception {
        assertSplit(alice, JSplitPane.HORIZONTAL_SPLIT, 0.70, 0.60);
        MainFrame top = activate("server=localhost", "room=1", "user=kay", "pass=", "layout=top", "wbsize=40", "tcsize=25");
        assertSplit(top, JSplitPane.VERTICAL_SPLIT, 0.40, 0.25);
    }

    // ---- option parsing

    @Test
    @Order(9)
    void newActivationParsesOptions() throws Exception {
        MainFrame lee = activate("noequals", "=x", " SERVER =localhost:7443", "server=elsewhere", "Room=1F",
                "color1=ff0000", "color2=bogus", "title=", "wbsize=abc", "layout=left", "user=lee", "pass=");
        assertEquals("localhost", melmeRix.server);
        assertEquals(0x1F, melmeRix.room);
        assertTrue(call(() -> lee.homeUrl.endsWith("/home/1f")), lee.homeUrl);
        assertEquals(Color.RED, outerBorder());
        assertEquals(new Color(204, 204, 204), melmeRix.borderColor2);
        assertEquals("Web Conference Room", melmeRix.title);
        assertEquals(70, melmeRix.tabsPercent);
        assertEquals(60, melmeRix.chatPercent);
        assertEquals(0, melmeRix.layout);
        assertNull(melmeRix.logo);
    }

    // ---- helpers

    static void say(MainFrame from, MainFrame to, String text) throws Exception {
        ChatTest.say(from, to, text);
    }

    /** Ends a secondary client the way its Exit does. */
    static void leave(MainFrame f) throws Exception {
        run(f::disconnect);
        await(() -> call(() -> bob.getParticipant(f.clientId) == null));
    }

    static Color outerBorder() {
        return ((LineBorder) ((CompoundBorder) melmeRix.panelBorder).getOutsideBorder()).getLineColor();
    }

    /**
     * Picks a language in f as the program's only window: returns the message it showed (closing
     * it), or null if none came. The process exit that follows the main window's disconnect is left out.
     */
    static JOptionPane asMainWindow(MainFrame f, Runnable pick) throws Exception {
        EventQueue.invokeLater(() -> {
            MainFrame main = melmeRix.app.mainWindow;
            melmeRix.app.mainWindow = f;
            try {
                pick.run();
            } finally {
                melmeRix.app.mainWindow = main;
            }
        });
        run(() -> { });
        for (int i = 0; i < 20; i++) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    run(() -> pane.setValue(JOptionPane.OK_OPTION));
                    return pane;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** A second launch hands its options to the running program, which opens a new main window. */
    static MainFrame activate(String... args) throws Exception {
        MainFrame old = melmeRix.app.mainWindow;
        melmeRix.app.newActivation(args);
        MainFrame f = await(() -> call(() -> melmeRix.app.mainWindow != old ? melmeRix.app.mainWindow : null));
        await(() -> call(() -> f.selfUser != null));
        return f;
    }

    static void assertSplit(MainFrame f, int orientation, double tabs, double chat) throws Exception {
        JSplitPane main = (JSplitPane) field(f, "mainSplit"), side = (JSplitPane) field(f, "sideSplit");
        boolean top = orientation == JSplitPane.VERTICAL_SPLIT;
        assertEquals(orientation, main.getOrientation());
        assertSame(f.tabs, top ? main.getTopComponent() : main.getRightComponent());
        assertSame(f.chatPanel, top ? side.getRightComponent() : side.getTopComponent());
        double mainAt = call(() -> main.getDividerLocation() / (double) ((top ? main.getHeight() : main.getWidth()) - main.getDividerSize()));
        double sideAt = call(() -> side.getDividerLocation() / (double) ((top ? side.getWidth() : side.getHeight()) - side.getDividerSize()));
        assertEquals(tabs, top ? mainAt : 1 - mainAt, 0.02, "tabs' share");
        assertEquals(chat, top ? 1 - sideAt : sideAt, 0.02, "chat's share");
    }
}
