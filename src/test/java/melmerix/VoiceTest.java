package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Voice floor control and moderator controls: alice (moderator and admin), bob and carol in room 1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceTest {
    static final String[] KEYS = {"SoundEffects", "SoundMicrophoneOn", "SoundMicrophoneLost", "pressholdkey", "pressholdlocation"};
    static final String[] saved = new String[KEYS.length];
    static Conference c;
    static MainFrame alice, bob, carol;

    @BeforeAll
    static void join() throws Exception {
        Preferences prefs = Preferences.userRoot().node("melmerix");
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = prefs.get(KEYS[i], null);
        }
        c = new Conference();
        alice = c.join("alice");
        bob = c.join("bob");
        carol = c.join("carol");
        for (MainFrame f : List.of(alice, bob, carol)) {
            await(() -> call(() -> f.getParticipant(carol.clientId) != null && f.getParticipant(alice.clientId) != null));
        }
    }

    @AfterAll
    static void close() throws Exception {
        Preferences prefs = Preferences.userRoot().node("melmerix");
        for (int i = 0; i < KEYS.length; i++) {
            if (saved[i] == null) {
                prefs.remove(KEYS[i]);
            } else {
                prefs.put(KEYS[i], saved[i]);
            }
        }
        prefs.flush();
        c.close();
    }

    /** Nobody asks for the mic, nobody is muted. */
    @AfterEach
    void reset() throws Exception {
        run(() -> {
            if (alice.muteAllAudioItem.isSelected()) {
                alice.muteAllAudioItem.doClick();
            }
        });
        for (MainFrame f : List.of(alice, bob, carol)) {
            if (call(() -> alice.getParticipant(f.clientId) != null)) {
                run(() -> f.setLatched(false));
                if (call(() -> alice.getParticipant(f.clientId).isAudioMuted())) {
                    popup(f, g -> g.muteAudioUserItem);
                }
                seen(f, p -> !p.isRequesting() && !p.isWaiting() && !p.isAudioMuted());
            }
        }
    }

    // ---- one test a job

    @Test
    void talkButtonLatchAndHoldKeyAskForTheMicAndReleasingPassesItOn() throws Exception {
        // Key events reach every window's listener in this process: only carol holds a key to talk.
        run(() -> {
            alice.holdDisabledItem.doClick();
            bob.holdDisabledItem.doClick();
            carol.holdCtrlItem.doClick();
        });
        run(() -> alice.userPanel.talkButton.doClick());
        seen(alice, Participant::hasMic);
        run(() -> bob.latchMenuItem.doClick());
        seen(bob, p -> p.getRank() == 2);
        assertTrue(call(() -> bob.userPanel.talkButton.isSelected() && label(bob, "latchedLabel")));
        key(carol, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT, true);
        seen(carol, p -> p.getRank() == 3);

        run(() -> alice.userPanel.talkButton.doClick());
        seen(bob, Participant::hasMic);
        seen(carol, p -> p.getRank() == 2);
        seen(alice, p -> !p.isWaiting());
        key(carol, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT, false);
        seen(carol, p -> !p.isWaiting());

        // File > Press and Hold Talk Key: Right Shift; the left one does nothing, then Disabled.
        run(() -> carol.holdRightShiftItem.doClick());
        assertEquals(melmeRix.getString("Press_and_hold_Right_Shift_key_to_talk"), call(() -> carol.userPanel.hintLabel.getText()));
        key(carol, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT, true);
        settled(carol);
        assertFalse(call(() -> carol.selfUser.isRequesting()));
        key(carol, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT, false);
        key(carol, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT, true);
        seen(carol, p -> p.getRank() == 2);
        key(carol, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT, false);
        seen(carol, p -> !p.isWaiting());
        run(() -> carol.holdDisabledItem.doClick());
        key(carol, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT, true);
        key(carol, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT, true);
        settled(carol);
        assertFalse(call(() -> carol.selfUser.isRequesting()));
        for (MainFrame f : List.of(alice, bob, carol)) {
            run(() -> f.holdCtrlItem.doClick());
        }
    }

    @Test
    void slidersKeepTheirValuesAndMuteOutputShowsItsIconAndLabel() throws Exception {
        VoicePanel v = bob.userPanel;
        try {
            run(() -> {
                v.micSlider.setValue(70);
                v.speakerSlider.setValue(30);
                bob.refreshMicLevels();
            });
            assertEquals(70, (int) call(() -> v.micSlider.getValue()));
            assertEquals(30, (int) call(() -> v.speakerSlider.getValue()));
            assertEquals(30 << 16 | 70, NativeLibrary.getLevels());

            run(() -> v.muteButton.doClick());
            assertTrue(call(() -> bob.muteOutMenuItem.isSelected() && v.muteButton.isSelected()));
            assertTrue(((javax.swing.ImageIcon) v.muteButton.getSelectedIcon()).getDescription().endsWith("speakerx.png"));
            assertEquals(melmeRix.getString("Mute_Audio_Output"), bob.muteOutMenuItem.getText());
            run(() -> bob.muteOutMenuItem.doClick());
            assertFalse(call(() -> v.muteButton.isSelected()));
        } finally {
            run(() -> {
                v.micSlider.setValue(50);
                v.speakerSlider.setValue(50);
            });
        }
    }

    @Test
    void moderatorVoiceControls() throws Exception {
        latch(bob);
        seen(bob, Participant::hasMic);
        latch(carol);
        seen(carol, p -> p.getRank() == 2);

        // Raise / Lower Volume (current speaker) step the speaker's mic slider.
        await(() -> call(() -> get(bob, "micActive")));
        run(() -> alice.raiseSpeakerVolumeItem.doClick());
        await(() -> call(() -> bob.userPanel.micSlider.getValue() == 60));
        run(() -> alice.lowerSpeakerVolumeItem.doClick());
        await(() -> call(() -> bob.userPanel.micSlider.getValue() == 50));

        popup(carol, f -> f.giveMicItem);
        seen(carol, Participant::hasMic);
        seen(bob, p -> !p.isWaiting());
        await(() -> call(() -> !bob.userPanel.talkButton.isSelected()));
        run(() -> alice.takeMicItem.doClick());
        seen(carol, p -> !p.isWaiting());
        await(() -> call(() -> !carol.userPanel.talkButton.isSelected()));

        // Remove from Talk Queue (a queued user), Clear Talk Queue.
        latch(bob);
        seen(bob, Participant::hasMic);
        latch(carol);
        seen(carol, p -> p.getRank() == 2);
        popup(carol, f -> f.removeQueueItem);
        seen(carol, p -> !p.isWaiting());
        latch(carol);
        seen(carol, p -> p.getRank() == 2);
        run(() -> alice.clearQueueItem.doClick());
        seen(carol, p -> !p.isWaiting());
        seen(bob, Participant::hasMic);

        // Mute Audio of the speaker, then of all users.
        run(() -> alice.muteSpeakerItem.doClick());
        seen(bob, p -> p.isAudioMuted() && !p.isWaiting());
        await(() -> call(() -> !bob.userPanel.talkButton.isEnabled()));
        popup(bob, f -> f.muteAudioUserItem);
        await(() -> call(() -> bob.userPanel.talkButton.isEnabled()));
        run(() -> alice.muteAllAudioItem.doClick());
        await(() -> call(() -> label(alice, "muteAudioLabel") && !carol.userPanel.talkButton.isEnabled()));
        run(() -> alice.muteAllAudioItem.doClick());
        await(() -> call(() -> !label(alice, "muteAudioLabel") && carol.userPanel.talkButton.isEnabled()));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void moderatorRoomControlsAndStatusLabels() throws Exception {
        MainFrame dan = c.join("dan"), eve = c.join("eve"), fay = c.join("fay");
        run(() -> alice.lockRoomItem.doClick());
        await(() -> call(() -> label(alice, "lockedLabel")));
        assertFalse(call(() -> field(bob, "lockedLabel").isVisible()));
        MainFrame late = c.join("late");
        assertTrue(call(() -> late.selfUser.isPending()));
        run(() -> alice.lockRoomItem.doClick());
        await(() -> call(() -> !label(alice, "lockedLabel")));

        popup(carol, f -> f.muteTextUserItem);
        seen(carol, Participant::isTextMuted);
        popup(carol, f -> f.muteTextUserItem);
        seen(carol, p -> !p.isTextMuted());
        run(() -> alice.muteAllTextItem.doClick());
        seen(bob, Participant::isTextMuted);
        await(() -> call(() -> label(alice, "muteTextLabel")));
        run(() -> alice.muteAllTextItem.doClick());
        run(() -> alice.moderateTextItem.doClick());
        await(() -> call(() -> label(alice, "modTextLabel") && !label(alice, "muteTextLabel")));
        run(() -> alice.moderateTextItem.doClick());

        // Promote to Moderator: dan, a user with no moderator items, gets the menu and the labels,
        // though not the admin items.
        assertFalse(call(() -> field(dan, "moderatorMenu").isVisible() || dan.giveMicItem.isVisible()));
        popup(dan, f -> f.promoteItem);
        await(() -> call(() -> field(dan, "moderatorMenu").isVisible() && field(dan, "lockedLabel").isVisible()));
        assertFalse(call(() -> dan.banishItem.isVisible() || dan.promoteItem.isVisible()));

        popup(eve, f -> f.disconnectUserItem);
        assertEquals(melmeRix.getString("disconnect_generic"), dismiss(eve));
        latch(fay);
        seen(fay, Participant::hasMic);
        run(() -> alice.disconnectSpeakerItem.doClick());
        assertEquals(melmeRix.getString("disconnect_generic"), dismiss(fay));
        popup(bob, f -> f.banishItem);
        assertEquals(melmeRix.getString("disconnect_banished"), dismiss(bob));
        run(() -> alice.disconnectAllItem.doClick());
        assertEquals(melmeRix.getString("disconnect_generic"), dismiss(carol));
        dismiss(late);
        await(() -> call(() -> alice.getParticipant(carol.clientId) == null && alice.getParticipant(bob.clientId) == null
                && alice.getParticipant(dan.clientId) != null));
    }

    // ---- helpers

    /** Waits until alice, bob and carol (those still in the room) see the user's entry pass the test. */
    static void seen(MainFrame who, Predicate<Participant> test) throws Exception {
        for (MainFrame f : List.of(alice, bob, carol)) {
            if (f.selfUser != null) {
                await(() -> call(() -> f.getParticipant(who.clientId) != null && test.test(f.getParticipant(who.clientId))));
            }
        }
    }

    /** Alice right-clicks the target in her user list and picks the item. */
    static void popup(MainFrame target, java.util.function.Function<MainFrame, javax.swing.JMenuItem> item) throws Exception {
        ChatTest.popup(alice, target, item);
    }

    /** File > Latch Talk Button, which takes at most one activation a second. */
    static void latch(MainFrame f) throws Exception {
        Thread.sleep(1100);
        run(() -> f.latchMenuItem.doClick());
        await(() -> call(() -> f.latched));
    }

    /** Presses or releases a key in the client's window. */
    static void key(MainFrame f, int code, int location, boolean down) throws Exception {
        run(() -> {
            Component target = f.getRootPane();
            int mask = code == KeyEvent.VK_SHIFT ? InputEvent.SHIFT_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
            target.dispatchEvent(new KeyEvent(target, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
                    System.currentTimeMillis(), down ? mask : 0, code, KeyEvent.CHAR_UNDEFINED, location));
        });
    }

    /** Waits until the status words f sent so far reached the others (its typing mark goes the same way). */
    static void settled(MainFrame f) throws Exception {
        ChatTest.settled(f, f == alice ? bob : alice);
    }

    static boolean label(MainFrame f, String name) throws Exception {
        return field(f, name).isEnabled();
    }

    static Component field(MainFrame f, String name) throws Exception {
        return get(f, name);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(MainFrame f, String name) throws Exception {
        return (T) Conference.field(f, name);
    }

    /** Closes the message a dropped client shows and returns its text. */
    static String dismiss(MainFrame f) throws Exception {
        JDialog d = StartTest.awaitWindow(JDialog.class, w -> w.getOwner() == f && w.getContentPane().getComponent(0) instanceof JOptionPane);
        String message = call(() -> String.valueOf(((JOptionPane) d.getContentPane().getComponent(0)).getMessage()));
        run(d::dispose);
        return message;
    }
}
