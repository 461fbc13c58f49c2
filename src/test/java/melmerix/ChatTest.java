package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.field;
import static melmerix.Conference.find;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat jobs, with alice (the room's moderator and admin), bob, carol and dave in room 1. */
class ChatTest {
    static Conference c;
    static MainFrame alice, bob, carol, dave;

    @BeforeAll
    static void join() throws Exception {
        c = new Conference();
        alice = c.join("alice");
        bob = c.join("bob");
        carol = c.join("carol");
        dave = c.join("dave");
        c.awaitEveryoneListed();
        defaults();
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    /** The Text Messaging and sound settings each test starts from. */
    @AfterEach
    void reset() throws Exception {
        defaults();
    }

    static void defaults() throws Exception {
        for (MainFrame f : c.clients) {
            run(() -> {
                set(f.textTabsItem, true);
                set(f.textEmoticonsItem, true);
                set(f.textColorsItem, true);
                set(f.textTimestampItem, true);
                set(f.textEnterLeaveItem, false);
                set(f.soundUnreadItem, true);
            });
        }
    }

    static void set(AbstractButton item, boolean on) {
        if (item.isSelected() != on) {
            item.doClick();
        }
    }

    // ---- one test a job

    @Test
    void publicTextReachesEveryoneWithNameTimeAndColour() throws Exception {
        run(() -> alice.chatPanel.textColor = new Color(0xC00000));
        try {
            say(alice, null, "hello room");
        } finally {
            run(() -> alice.chatPanel.textColor = Color.BLACK);
        }
        Pattern line = Pattern.compile("(?s).*\\d\\d:\\d\\d:\\d\\d \\[alice\\] hello room\n.*");
        for (MainFrame f : c.clients) {
            awaitShown(f, 0, "hello room");
            assertTrue(line.matcher(shown(f, 0)).matches(), shown(f, 0));
        }
        assertEquals(1, shown(alice, 0).split("hello room", -1).length - 1, "the sender sees the server's copy only");
        int at = shown(bob, 0).indexOf("hello room");
        assertEquals(new Color(0xC00000), call(() -> {
            StyledDocument doc = tab(bob, 0).document;
            return StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes());
        }));

        // Show Enter and Leave Messages: only a client with the setting on tells of a newcomer.
        run(() -> bob.textEnterLeaveItem.doClick());
        MainFrame erin = c.join("erin");
        awaitShown(bob, 0, "erin joined");
        await(() -> call(() -> carol.getParticipant(erin.clientId) != null));
        assertFalse(shown(carol, 0).contains("erin"));
    }

    @Test
    void privateTextGoesToItsTargetOnlyWithUnreadMarkAndSound() throws Exception {
        AtomicInteger plays = countPlays(alice);
        run(() -> alice.chatPanel.tabs.setSelectedIndex(0));
        say(bob, alice, "only for alice");
        int t = await(() -> call(() -> {
            int i = alice.chatPanel.indexOfPlayer(alice.getParticipant(bob.clientId));
            return i > 0 ? i : null;
        }));
        awaitShown(alice, t, "[bob] only for alice");
        assertSame(alice.chatPanel.blinkIcon, call(() -> alice.chatPanel.tabs.getIconAt(t)));
        assertTrue(plays.get() > 0, "unread sound");
        assertFalse(shown(alice, 0).contains("only for alice"));
        settled(bob, carol);
        for (int i = 0; i < call(() -> carol.chatPanel.tabs.getTabCount()); i++) {
            assertFalse(shown(carol, i).contains("only for alice"));
        }

        // Window > Chat Next Unread Conversation opens that tab and clears its mark.
        run(() -> alice.nextUnreadItem.doClick());
        assertEquals(t, (int) call(() -> alice.chatPanel.tabs.getSelectedIndex()));
        assertNull(call(() -> alice.chatPanel.tabs.getIconAt(t)));

        // Without Sound Effects > Unread Text Message no sound plays.
        run(() -> alice.soundUnreadItem.doClick());
        int before = plays.get();
        say(bob, alice, "quietly");
        awaitShown(alice, t, "[bob] quietly");
        assertEquals(before, plays.get());

        // Without Use Tabs the private text shows in the main conversation, marked private.
        run(() -> carol.textTabsItem.doClick());
        say(alice, carol, "untabbed");
        awaitShown(carol, 0, "[alice (private)] untabbed");
        assertEquals(1, (int) call(() -> carol.chatPanel.tabs.getTabCount()));
    }

    @Test
    void sendWebPageSendsTheBrowserAddressPrivately() throws Exception {
        String url = await(() -> call(() -> bob.browserPanel.currentUrl));
        popup(bob, carol, f -> f.sendPageItem);
        int t = await(() -> call(() -> {
            int i = carol.chatPanel.indexOfPlayer(carol.getParticipant(bob.clientId));
            return i > 0 ? i : null;
        }));
        awaitShown(carol, t, "[bob] " + url);
    }

    @Test
    void emoticonFromTheDialogIsSentAndShownAsImageOrText() throws Exception {
        run(() -> carol.textEmoticonsItem.doClick());
        ChatPanel chat = bob.chatPanel;
        await(() -> call(() -> chat.emoticonDialog != null));
        run(() -> {
            chat.recipientBox.setSelectedIndex(0);
            chat.inputArea.clearPlaceholder();
            chat.emoticonButton.doClick();
        });
        EmoticonDialog dialog = chat.emoticonDialog;
        assertTrue(call(dialog::isVisible));
        run(() -> {
            // the fourth Classic icon hovered, then the one-icon New tab
            dialog.tabbedPane.setSelectedIndex(0);
            Component classic = dialog.cellPanels[0];
            classic.dispatchEvent(new MouseEvent(classic, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 2 + 3 * dialog.cellSize + 5, 5, 0, false));
            dialog.tabbedPane.setSelectedIndex(1);
            Component cell = dialog.cellPanels[1];
            cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
            cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        });
        String tag = chat.emoticonSet.names[EmoticonDialog.ranges[call(() -> dialog.tabbedPane.getSelectedIndex())].getStartindex()];
        await(() -> call(() -> chat.inputArea.textPane.getText().contains("\uFFFC")));
        run(() -> {
            chat.inputArea.textPane.replaceSelection(" wink");
            chat.inputArea.sendText();
        });
        awaitShown(alice, 0, "[bob] \uFFFC wink");
        awaitShown(carol, 0, "[bob] " + tag + " wink");
    }

    @Test
    void typingMarkShowsWhileTypingAndClearsWhenIdle() throws Exception {
        run(() -> {
            ConversationPanel in = bob.chatPanel.inputArea;
            bob.chatPanel.recipientBox.setSelectedIndex(0);
            in.clearPlaceholder();
            in.textPane.setText("typ");
            in.textPane.dispatchEvent(new KeyEvent(in.textPane, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_P, 'p'));
        });
        try {
            await(() -> call(() -> alice.getParticipant(bob.clientId).getRank() == 7));
            await(() -> call(() -> alice.getParticipant(bob.clientId).getRank() != 7));
        } finally {
            run(() -> bob.chatPanel.inputArea.textPane.setText(""));
        }
    }

    @Test
    void moderatedTextWaitsForAModeratorsApprovalRejectionOrMute() throws Exception {
        if (!call(() -> dave.selfUser.isModerator())) {
            popup(alice, dave, f -> f.promoteItem);
            await(() -> call(() -> dave.selfUser.isModerator()));
        }
        run(() -> alice.moderateTextItem.doClick());
        try {
            await(() -> call(() -> carol.roomFlags.moderatedText));
            String text = "needs approval, and it is longer than the conversation is wide";
            say(bob, null, text);
            MessagePanel request = awaitRequest(alice, text);
            MessagePanel other = awaitRequest(dave, text);
            // The whole text is in view: the request is no wider than the conversation.
            await(() -> call(() -> other.isShowing() && other.getWidth() > 0
                    && other.getWidth() <= ((JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, other)).getExtentSize().width));
            settled(bob, carol);
            assertFalse(shown(carol, 0).contains("needs approval"));
            decide(request, "Approve_message");
            awaitShown(carol, 0, "[bob] " + text);
            await(() -> call(() -> !dave.chatPanel.pendingRequests.containsValue(other)));

            // A moderator's own text is not held.
            say(alice, null, "moderator speaks");
            awaitShown(carol, 0, "[alice] moderator speaks");

            say(bob, null, "not this one");
            request = awaitRequest(alice, "not this one");
            MessagePanel rejected = awaitRequest(dave, "not this one");
            decide(request, "Reject_message");
            await(() -> call(() -> !dave.chatPanel.pendingRequests.containsValue(rejected)));
            settled(alice, carol);
            assertFalse(shown(carol, 0).contains("not this one"));

            say(bob, null, "mute me");
            decide(awaitRequest(alice, "mute me"), "Mute_sender");
            await(() -> call(() -> bob.selfUser.isTextMuted() && !bob.chatPanel.bottomPanel.isVisible()));
        } finally {
            run(() -> alice.moderateTextItem.doClick());
            if (call(() -> alice.getParticipant(bob.clientId).isTextMuted())) {
                popup(alice, bob, f -> f.muteTextUserItem);
            }
            await(() -> call(() -> !carol.roomFlags.moderatedText && !bob.selfUser.isTextMuted()));
        }
    }

    @Test
    void textMutedUsersCannotPost() throws Exception {
        popup(alice, bob, f -> f.muteTextUserItem);
        await(() -> call(() -> bob.selfUser.isTextMuted() && !bob.chatPanel.bottomPanel.isVisible()));
        // The input is gone; what the client sends anyway the server drops.
        say(bob, null, "muted words");
        settled(bob, carol);
        assertFalse(shown(carol, 0).contains("muted words"));
        popup(alice, bob, f -> f.muteTextUserItem);
        await(() -> call(() -> bob.chatPanel.bottomPanel.isVisible()));

        run(() -> alice.muteAllTextItem.doClick());
        try {
            await(() -> call(() -> !carol.chatPanel.bottomPanel.isVisible() && !bob.chatPanel.bottomPanel.isVisible()));
            say(carol, null, "all muted");
            settled(carol, bob);
            assertFalse(shown(bob, 0).contains("all muted"));
            say(alice, null, "moderators still talk");
            awaitShown(bob, 0, "[alice] moderators still talk");
        } finally {
            run(() -> alice.muteAllTextItem.doClick());
            await(() -> call(() -> carol.chatPanel.bottomPanel.isVisible()));
        }
    }

    @Test
    void textLogShowsPublicLinesBySearchAndAnAdminClearsIt() throws Exception {
        say(alice, null, "Log Line One");
        say(bob, carol, "log line private");
        awaitShown(carol, 0, "Log Line One");
        settled(bob, carol);

        showLog(bob, "log line", false);
        String page = awaitPage(bob, p -> p.contains("Entries containing \"log line\"") && !p.contains("(match case)")
                && p.contains("Log Line One"));
        assertFalse(page.contains("log line private"), page);
        showLog(bob, "log line", true);
        awaitPage(bob, p -> p.contains("(match case)") && p.contains("No entries."));
        showLog(bob, null, false);
        awaitPage(bob, p -> p.contains("Log Line One") && !p.contains("Entries containing"));

        run(() -> alice.clearLogItem.doClick());
        awaitPage(alice, p -> p.contains("The text log was cleared."));
        showLog(bob, null, false);
        awaitPage(bob, p -> p.contains("No entries.") && !p.contains("Entries containing"));
    }

    @Test
    void conversationIsSavedFromItsMenu(@TempDir Path dir) throws Exception {
        say(alice, null, "kept line");
        awaitShown(bob, 0, "kept line");
        ConversationPanel log = tab(bob, 0);
        run(() -> log.textPane.dispatchEvent(new MouseEvent(log.textPane, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
        assertTrue(call(() -> log.saveItem.isVisible() && log.saveItem.isEnabled()), "Save offered");
        JPopupMenu menu = (JPopupMenu) field(log, "contextMenu");
        run(() -> menu.setVisible(false));
        EventQueue.invokeLater(log.saveItem::doClick);
        JDialog d = StartTest.awaitWindow(JDialog.class, w -> find(w, JFileChooser.class) != null);
        run(() -> {
            JFileChooser chooser = find(d, JFileChooser.class);
            chooser.setSelectedFile(dir.resolve("talk").toFile());
            chooser.approveSelection();
        });
        Path file = dir.resolve("talk.txt");
        await(() -> Files.exists(file) && Files.readString(file).matches("(?s).*\r\n\\d\\d:\\d\\d:\\d\\d \\[alice\\] kept line"));
    }

    // ---- helpers

    static ConversationPanel tab(MainFrame f, int i) {
        return (ConversationPanel) f.chatPanel.tabs.getComponentAt(i);
    }

    /** The text a client shows in conversation tab i. */
    static String shown(MainFrame f, int i) throws Exception {
        return call(() -> tab(f, i).document.getText(0, tab(f, i).document.getLength()));
    }

    static void awaitShown(MainFrame f, int i, String text) throws Exception {
        await(() -> shown(f, i).contains(text));
    }

    /** Picks the recipient (null: All), types the text and presses Enter. */
    static void say(MainFrame from, MainFrame to, String text) throws Exception {
        run(() -> {
            ChatPanel chat = from.chatPanel;
            chat.recipientBox.setSelectedItem(to == null ? chat.allPlayers : from.getParticipant(to.clientId));
            chat.inputArea.clearPlaceholder();
            chat.inputArea.textPane.setText(text);
            chat.inputArea.sendText();
        });
    }

    /** Right-clicks the target in the user list and picks the item. */
    static void popup(MainFrame f, MainFrame target, Function<MainFrame, JMenuItem> item) throws Exception {
        run(() -> {
            f.setPopupUser(f.getParticipant(target.clientId));
            f.getUserPopup();
            item.apply(f).doClick();
        });
    }

    /** Waits until what from sent so far has reached to: from's typing mark goes the same way after it. */
    static void settled(MainFrame from, MainFrame to) throws Exception {
        for (boolean on : new boolean[] {true, false}) {
            run(() -> from.setTyping(on));
            await(() -> call(() -> ((to.getParticipant(from.clientId).getFlags() & 0x10) != 0) == on));
        }
    }

    static AtomicInteger countPlays(MainFrame f) throws Exception {
        return Conference.countPlays(f, "privateClip");
    }

    static MessagePanel awaitRequest(MainFrame f, String text) throws Exception {
        return await(() -> call(() -> {
            for (Object p : f.chatPanel.pendingRequests.values()) {
                if (((MessagePanel) p).message.equals(text)) {
                    return (MessagePanel) p;
                }
            }
            return null;
        }));
    }

    /** Clicks the request's button with this tooltip. */
    static void decide(MessagePanel request, String tip) throws Exception {
        run(() -> {
            for (JButton b : PollTest.find(request, JButton.class)) {
                if (melmeRix.getString(tip).equals(b.getToolTipText())) {
                    b.doClick();
                }
            }
        });
    }

    /** Browser > Show Text Log: the search dialog, then the page in the browser tab. */
    static void showLog(MainFrame f, String search, boolean matchCase) throws Exception {
        EventQueue.invokeLater(() -> f.showLogItem.doClick());
        TextLogSearchDialog d = StartTest.awaitWindow(TextLogSearchDialog.class, x -> true);
        assertNotNull(d, "search dialog");
        run(() -> {
            (search == null ? d.entireLogRadio : d.entriesRadio).doClick();
            if (search != null) {
                d.searchField.setText(search);
                set(d.matchCaseBox, matchCase);
            }
            d.okButton.doClick();
        });
    }

    static String awaitPage(MainFrame f, Predicate<String> test) throws Exception {
        return await(() -> {
            FutureTask<String> text = new FutureTask<>(() -> {
                org.w3c.dom.Document doc = ((cM) f.browserPanel.fxBrowser).webEngine.getDocument();
                return doc == null ? "" : doc.getDocumentElement().getTextContent();
            });
            Platform.runLater(text);
            String page = text.get();
            return test.test(page) ? page : null;
        });
    }
}
