package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.field;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import melmerix.server.ConferenceServer;

/** The session jobs: log in and connect, refusals, the waiting room, participants, single instance. */
class SessionTest {
    private Conference c;
    private ConferenceServer back;

    /**
     * Ends this test's clients before their server, as a new start would (so nothing reconnects
     * and the next test's first client is a new main window), then the servers.
     */
    @AfterEach
    void stop() throws Exception {
        endClients();
        if (back != null) {
            back.close();
        }
        if (c != null) {
            c.close();
        }
        free();
    }

    static void endClients() throws Exception {
        run(() -> {
            melmeRix.app.mainWindow = null;
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainFrame && f.isDisplayable()) {
                    ((MainFrame) f).disconnect();
                }
            }
        });
    }

    /** A closed listener's port is free only once its accept thread has left. */
    static void free() throws Exception {
        for (int i = 0; i < 50; i++) {
            try (ServerSocket probe = new ServerSocket(ConferenceServer.PORT, 1, InetAddress.getLoopbackAddress())) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /** A further client of the room in melmeRix.room that is not awaited. */
    static MainFrame launch(String user) throws Exception {
        return call(() -> {
            melmeRix.user = user;
            MainFrame frame = new MainFrame();
            frame.setVisible(true);
            return frame;
        });
    }

    static ConnectingDialog connecting(MainFrame f) throws Exception {
        return (ConnectingDialog) field(f, "reconnectDialog");
    }

    static String count(MainFrame f) throws Exception {
        return call(() -> ((JLabel) field(f, "participantsLabel")).getText());
    }

    /** True once the frame has a session whose pings are answered after the given time. */
    static boolean live(MainFrame f, long since) throws Exception {
        return call(() -> f.lastPingTime > since && f.pendingConnection != null && f.pendingConnection.isOpen() && f.selfUser != null);
    }

    /** On the event thread: f lists other under its name. */
    static boolean lists(MainFrame f, MainFrame other) {
        return f.getParticipant(other.clientId) != null && other.selfUser != null
                && f.getParticipant(other.clientId).name.equals(other.selfUser.name);
    }

    /** Waits for the refusal message the frame shows, closes it, and returns its text once the frame is gone. */
    static Object refusal(MainFrame f) throws Exception {
        JDialog d = StartTest.awaitWindow(JDialog.class, w -> w.getOwner() == f && w.getContentPane().getComponentCount() > 0
                && w.getContentPane().getComponent(0) instanceof JOptionPane);
        Object message = ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
        run(() -> d.setVisible(false));
        await(() -> call(() -> !f.isDisplayable()));
        return message;
    }

    @Test
    void logsInPingsAndReconnectsAfterLostPingsAndWhenTheServerIsBack() throws Exception {
        c = new Conference();
        MainFrame alice = c.join("alice");
        assertTrue(call(() -> alice.selfUser.isModerator() && alice.selfUser.isAdmin()), "first user is moderator and admin");
        assertFalse(call(() -> connecting(alice).isVisible() || ((JLabel) field(alice, "connectingLabel")).isVisible()));
        long before = call(() -> alice.lastPingTime);
        await(() -> live(alice, before + 500));

        // ping ticks with no answer in between: the client drops the connection and logs in again,
        // and the server gives it back its entry although bob is in the room by then
        MainFrame bob = c.join("bob");
        int id = alice.clientId;
        ConnectionThread old = alice.pendingConnection;
        long lost = System.currentTimeMillis();
        melmeRix.user = "alice"; // one process per user in real use: the login takes the name from there
        run(() -> {
            for (int i = 0; i < 4; i++) {
                alice.onPingTick();
            }
            // the client logs in again only after this: the server has seen the old connection end by then
            MainFrame.pause(500);
        });
        await(() -> live(alice, lost) && alice.pendingConnection != old && !call(() -> connecting(alice).isVisible()));
        assertTrue(call(() -> alice.clientId == id && alice.selfUser.isModerator()), "the server knows the reconnect");
        await(() -> call(() -> lists(bob, alice) && bob.getParticipant(id).isModerator()));
        run(() -> bob.exitItem.doClick());

        // the server stops: attempts fail until the dialog offers Retry; Retry connects once it is back
        c.server.close();
        ConnectingDialog dialog = connecting(alice);
        await(() -> call(() -> dialog.isVisible()));
        for (int i = 0; i < 6 && !call(() -> dialog.retryButton.isVisible()); i++) {
            run(() -> alice.attemptConnect());
        }
        assertEquals(melmeRix.getString("Connection_failed."), call(() -> dialog.messageLabel.getText()));
        free();
        back = new ConferenceServer(ConferenceServer.PORT, ConferenceServer.HTTP_PORT);
        back.start();
        long retry = System.currentTimeMillis();
        run(() -> dialog.retryButton.doClick());
        await(() -> live(alice, retry) && call(() -> alice.selfUser.isModerator() && !dialog.isVisible()));
    }

    @Test
    void refusedLoginsShowTheirReasonAndEnd() throws Exception {
        c = new Conference();
        MainFrame alice = c.join("alice");
        assertEquals(melmeRix.getString("name_in_use"), refusal(launch("Alice")));

        // room 2: its moderator locks it and leaves; with no moderator left, a newcomer is refused
        melmeRix.room = 2;
        try {
            MainFrame dave = launch("dave");
            await(() -> call(() -> dave.selfUser != null && dave.selfUser.isModerator()));
            MainFrame erin = launch("erin");
            await(() -> call(() -> lists(dave, erin)));
            run(() -> dave.lockRoomItem.doClick());
            run(() -> dave.exitItem.doClick());
            await(() -> call(() -> erin.getParticipant(dave.clientId) == null));
            assertEquals(melmeRix.getString("room_locked"), refusal(launch("frank")));
        } finally {
            melmeRix.room = 1;
        }
        assertTrue(alice.isDisplayable());
    }

    @Test
    void waitingRoomAdmitsRejectsAndBanishes() throws Exception {
        c = new Conference();
        MainFrame alice = c.join("alice");
        run(() -> alice.lockRoomItem.doClick());
        MainFrame bob = launch("bob");
        await(() -> call(() -> bob.selfUser != null && bob.selfUser.isPending() && connecting(bob).isVisible()));
        assertEquals(melmeRix.getString("Waiting_for_moderator_approval..."), call(() -> connecting(bob).messageLabel.getText()));
        assertNull(call(() -> alice.getParticipant(bob.clientId)), "a waiting user is not listed");
        ApprovalDialog approval = await(() -> call(() -> (ApprovalDialog) field(alice, "approvalDialog")));
        await(() -> call(() -> approval.isVisible() && approval.approvalModel.getValueAt(0, 0).equals("bob")));
        run(() -> approval.acceptButton.doClick());
        await(() -> call(() -> !bob.selfUser.isPending() && !connecting(bob).isVisible() && lists(alice, bob) && lists(bob, alice)));

        MainFrame carol = launch("carol");
        await(() -> call(() -> approval.isVisible() && approval.approvalModel.getRowCount() == 1));
        run(() -> approval.rejectButton.doClick());
        assertEquals(melmeRix.getString("room_locked"), refusal(carol));

        MainFrame dave = launch("dave");
        await(() -> call(() -> approval.isVisible() && approval.approvalModel.getRowCount() == 1));
        run(() -> approval.banishButton.doClick());
        assertEquals(melmeRix.getString("disconnect_banished"), refusal(dave));
        assertEquals(melmeRix.getString("disconnect_banished"), refusal(launch("dave")));

        // Cancel while waiting: the client quits and leaves the moderator's list of requests
        MainFrame erin = launch("erin");
        await(() -> call(() -> approval.isVisible() && approval.approvalModel.getRowCount() == 1));
        ConnectingDialog waiting = connecting(erin);
        run(() -> waiting.cancelButton.doClick());
        await(() -> call(() -> !erin.isDisplayable() && approval.approvalModel.getRowCount() == 0 && !approval.isVisible()));
    }

    @Test
    void participantsShowEveryoneWithStatusNotesAndCountUntilTheyLeave() throws Exception {
        c = new Conference();
        MainFrame alice = c.join("alice");
        MainFrame bob = c.join("bob");
        MainFrame carol = c.join("carol");
        MainFrame[] all = { alice, bob, carol };
        for (MainFrame f : all) {
            for (MainFrame other : all) {
                await(() -> call(() -> lists(f, other) && f.getParticipant(other.clientId).describe().contains("melmeRix 5.4.2.8")));
            }
            assertEquals("3 " + melmeRix.getString("participants"), count(f));
            assertEquals(3, call(() -> f.userPanel.itemList.getModel().getSize()));
        }
        assertTrue(call(() -> carol.getParticipant(alice.clientId).isModerator() && !carol.getParticipant(bob.clientId).isModerator()));

        run(() -> bob.awayMenuItem.doClick());
        await(() -> call(() -> alice.getParticipant(bob.clientId).isAway() && carol.getParticipant(bob.clientId).isAway()));
        assertTrue(call(() -> alice.getParticipant(bob.clientId).describe().contains(melmeRix.getString("Away"))));
        run(() -> carol.setTyping(true));
        await(() -> call(() -> bob.getParticipant(carol.clientId).describe().contains(melmeRix.getString("Typing"))));
        run(() -> carol.setTyping(false));
        run(() -> bob.setLatched(true));
        await(() -> call(() -> alice.getParticipant(bob.clientId).hasMic() && !alice.getParticipant(bob.clientId).isAway()));
        run(() -> carol.setLatched(true));
        await(() -> call(() -> alice.getParticipant(carol.clientId).describe().contains(melmeRix.getString("Waiting_to_speak"))));
        assertTrue(call(() -> alice.getParticipant(bob.clientId).describe().contains(melmeRix.getString("Speaking"))));

        // carol exits; bob's connection drops without a word
        run(() -> carol.exitItem.doClick());
        await(() -> call(() -> alice.getParticipant(carol.clientId) == null && bob.getParticipant(carol.clientId) == null
                && alice.getParticipant(bob.clientId).hasMic()));
        run(() -> bob.pendingConnection.close());
        await(() -> call(() -> alice.getParticipant(bob.clientId) == null));
        assertEquals("1 " + melmeRix.getString("participants"), count(alice));
    }

    @Test
    void secondLaunchHandsItsOptionsToTheRunningClient() throws Exception {
        c = new Conference();
        MainFrame alice = c.join("alice");
        MainFrame bob = c.join("bob");
        melmeRix.app.newActivation(new String[] { "server=localhost:80", "room=1", "user=carol", "pass=" });
        MainFrame carol = await(() -> call(() -> melmeRix.app.mainWindow != alice ? melmeRix.app.mainWindow : null));
        await(() -> call(() -> carol.selfUser != null && "carol".equals(carol.selfUser.name) && lists(bob, carol)));
        await(() -> call(() -> !alice.isDisplayable() && bob.getParticipant(alice.clientId) == null));
        // the new window's browser shows the room's home page, as after a first launch
        await(() -> call(() -> carol.homeUrl != null && carol.homeUrl.equals(carol.browserPanel.currentUrl)));
    }

    /** The client's own framing: its login packet, and packets that arrive in pieces, header split too. */
    @Test
    void connectionSendsItsLoginAndReadsPacketsInPieces() throws Exception {
        try (ServerSocket listener = new ServerSocket(ConferenceServer.PORT)) {
            StartTest.installHost();
            melmeRix.main(new String[] { "server=localhost", "room=1a", "user=zoë", "pass=pw" });
            Socket s = listener.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] login = new byte[4 + 288];
            in.readFully(login);
            ByteBuffer b = ByteBuffer.wrap(login).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(1, b.get(0));
            assertEquals(288, b.getShort(2));
            assertEquals(melmeRix.version, b.getInt(4));
            assertEquals(0x1aL, b.getLong(12));
            assertEquals("zoë", new String(login, 36, 6, StandardCharsets.UTF_16LE));
            assertEquals(0, b.getShort(42));
            assertEquals("pw", new String(login, 164, 4, StandardCharsets.UTF_16LE));

            // configure (client 7, moderator) and a user list with our entry, one byte at a time
            ByteBuffer p = ByteBuffer.allocate(4 + 788 + 4 + 16).order(ByteOrder.LITTLE_ENDIAN);
            p.put((byte) 14).put((byte) 0).putShort((short) 788).putInt(0x05040000).putInt(0).putInt(0x80).putInt(7).putInt(0);
            p.position(4 + 788);
            p.put((byte) 15).put((byte) 1).putShort((short) 16).putInt(7).putInt(0x80).put("zoë".getBytes(StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            for (byte x : p.array()) {
                out.write(x);
                out.flush();
            }
            MainFrame zoe = await(() -> melmeRix.app.mainWindow);
            await(() -> call(() -> zoe.selfUser != null && zoe.selfUser.isModerator() && "zoë".equals(zoe.selfUser.name)));
            assertEquals(7, zoe.clientId);
            endClients();
            s.close();
        }
    }
}
