package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.find;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Screen sharing, recording and speaker video, with alice (moderator) and bob in room 1. What is
 * shared is a window the test paints, so every decoded pixel can be checked.
 */
class MediaTest {
    static Conference c;
    static MainFrame alice, bob;
    static JWindow board;
    static volatile BufferedImage picture;
    static final List<Throwable> thrown = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void join() throws Exception {
        c = new Conference();
        alice = c.join("alice");
        bob = c.join("bob");
        await(() -> call(() -> alice.getParticipant(bob.clientId) != null));
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            thrown.add(e);
        });
        run(() -> {
            board = new JWindow();
            board.setContentPane(new JPanel() {
                protected void paintComponent(Graphics g) {
                    g.drawImage(picture, 0, 0, null);
                }
            });
            board.setBounds(1060, 820, 200, 150);
            board.setAlwaysOnTop(true);
            board.setVisible(true);
        });
        show(noise(1));
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    @Test
    void areaSharedFromTheWhiteboardReachesBobUpdatesAndStops() throws Exception {
        AnnotationPanel a = alice.whiteboardHandler;
        run(() -> a.screencastMode = 0);
        EventQueue.invokeLater(a.screencastToggle::doClick);
        ScreenSelector s = StartTest.awaitWindow(ScreenSelector.class, w -> true);
        run(() -> {
            s.selection.setBounds(board.getBounds());
            s.dispatchEvent(new KeyEvent(s, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        // The frame is larger than one 16000-byte chunk: bob puts the chunks together.
        awaitShown(bob);
        assertTrue(call(() -> bob.tabs.tabs.getSelectedComponent() == bob.screencastSender && alice.screencastButton.isShowing()));
        show(noise(2));
        awaitShown(bob);
        run(alice.screencastButton::doClick);
        await(() -> call(() -> bob.screencastSender == null && bob.tabs.tabs.indexOfTab("Screencast") < 0
                && !alice.screencasting && !alice.screencastButton.isShowing() && !a.screencastToggle.isSelected()));

        share(alice);
        run(alice.endScreencastItem::doClick);
        await(() -> call(() -> bob.screencastSender == null && !alice.screencasting));
    }

    @Test
    void moderatorTerminatesBobsScreencastForEveryone() throws Exception {
        try {
            run(() -> {
                alice.setPopupUser(alice.getParticipant(bob.clientId));
                alice.wbDrawClearLoadRadio.doClick();
            });
            await(() -> call(() -> bob.selfUser.canLoad()));
            run(() -> bob.startScreencast(board.getBounds()));
            awaitShown(alice);
            assertTrue(call(() -> alice.terminateScreencastItem.isEnabled()));
            run(alice.terminateScreencastItem::doClick);
            await(() -> call(() -> !bob.screencasting && bob.screencastSender == null && alice.screencastSender == null));
        } finally {
            run(() -> alice.wbDrawRadio.doClick());
        }
    }

    /** The sender thread is inside a frame, decoding it or waiting to send it, when the sharer stops. */
    @Test
    void stoppingMidFrameKeepsTheStreamInStepAndTheSenderEndsCleanly() throws Exception {
        Thread sender = share(alice);
        CountDownLatch inside = new CountDownLatch(1), leave = new CountDownLatch(1);
        run(() -> alice.screencastSender.setListener(new FrameHandler() {
            public void onImage(BufferedImage image) {
            }

            public boolean onData(byte[] data, int offset, int length) {
                inside.countDown();
                try {
                    leave.await();
                } catch (InterruptedException e) {
                }
                return true;
            }
        }));
        show(noise(3));
        assertTrue(inside.await(15, TimeUnit.SECONDS));
        EventQueue.invokeLater(alice.screencastButton::doClick);
        Thread.sleep(300);
        leave.countDown();
        ended(sender);

        Thread blocked = share(alice);
        run(() -> {
            synchronized (alice.pendingConnection) {
                Graphics g = board.getContentPane().getGraphics();
                g.setColor(Color.MAGENTA);
                g.fillRect(0, 0, 200, 150);
                g.dispose();
                Toolkit.getDefaultToolkit().sync();
                for (int i = 0; i < 200 && blocked.getState() != Thread.State.BLOCKED; i++) {
                    sleep(50);
                }
                alice.screencastButton.doClick();
            }
        });
        ended(blocked);
        show(noise(4));
        share(alice);
        run(alice.screencastButton::doClick);
    }

    @Test
    void recordingWritesWhiteboardTextSpeakerAndScreencastIntoTheChosenFolder(@TempDir Path dir) throws Exception {
        record(dir, dir.resolve("webcast"));
        // The recording bit comes back from the server before the talk latch goes out.
        await(() -> call(() -> alice.recordingLabel.isEnabled() && (alice.selfUser.getFlags() & 0x400) != 0));
        assertEquals("Recording", call(alice.recordingLabel::getText));
        // A screencast goes into the recording while someone speaks.
        run(alice.latchMenuItem::doClick);
        await(() -> call(() -> alice.speaker != null && alice.speaker.id == alice.clientId));
        draw(bob, 20, 20, 120, 90);
        say(bob, "hello");
        run(alice.pauseRecordItem::doClick);
        assertEquals("Paused", call(alice.recordingLabel::getText));
        say(bob, "not recorded");
        run(alice.pauseRecordItem::doClick);
        assertEquals("Recording", call(alice.recordingLabel::getText));
        BufferedImage first = picture;
        share(alice);
        show(plain(Color.BLUE));
        awaitShown(bob);
        run(alice.screencastButton::doClick);
        run(alice.latchMenuItem::doClick);
        say(bob, "again");
        run(alice.recordItem::doClick);
        assertFalse(call(() -> alice.recording || alice.recordingLabel.isEnabled()));

        File folder = dir.resolve("webcast").toFile();
        String xml = Files.readString(folder.toPath().resolve("presentation.xml"));
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "presentation.xml"));
        assertTrue(xml.matches("(?s)<\\?xml[^>]*>\\s*<presentation title=\"[^\"]+\" room=\"http://localhost:7480/home/1\" start=\"\\d+\">.*"
                + "<speaker t=\"\\d+\" u=\"alice\"/>.*<annotation t=\"\\d+\" id=\"\\d+\" o=\"line\".*"
                + "<text t=\"\\d+\" u=\"bob\" v=\"hello\" c=\"#[0-9a-f]{6}\" m=\"0\"/>.*"
                + "<screencast t=\"\\d+\" v=\"screencast\\d+\\.png\"/>.*<text t=\"\\d+\" u=\"bob\" v=\"again\".*<end t=\"\\d+\" audio=\"[01]\" video=\"0\"/>\\s*</presentation>\\s*"), xml);
        assertFalse(xml.contains("not recorded"), xml);
        String png = xml.replaceAll("(?s).*<screencast t=\"\\d+\" v=\"(screencast\\d+\\.png)\"/>.*", "$1");
        assertEquals(new TreeSet<>(Set.of("presentation.xml", png, "screencast.dat")), new TreeSet<>(List.of(folder.list())));

        // The key frame is the shared picture; the frames after it, replayed over it in order,
        // give the last picture.
        BufferedImage key = ImageIO.read(new File(folder, png));
        assertTrue(same(key, first), "key frame");
        FrameDecoderPanel replay = new FrameDecoderPanel();
        replay.reset(null, null, key.getWidth(), key.getHeight());
        replay.image.getGraphics().drawImage(key, 0, 0, null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(folder, "screencast.dat")))) {
            for (int t = 0;;) {
                int time;
                try {
                    time = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                assertTrue(time >= t);
                t = time;
                byte[] frame = new byte[1 + in.readInt()];
                in.readFully(frame, 1, frame.length - 1);
                replay.decode(false, frame, 0, frame.length);
            }
        }
        assertTrue(same(replay.image, picture), "frames after the key frame");
    }

    @Test
    void aRecordingThatCannotStartLeavesTheWhiteboardWorking(@TempDir Path dir) throws Exception {
        record(dir, Files.createFile(dir.resolve("file")).resolve("webcast"));
        assertFalse(call(() -> alice.recording || alice.recordingLabel.isEnabled()));
        int strokes = call(() -> alice.whiteboardHandler.undoList.size());
        draw(alice, 20, 20, 120, 90);
        await(() -> call(() -> alice.whiteboardHandler.undoList.size() > strokes));
    }

    /** File > Record Presentation into folder, with dir as the user's home. */
    static void record(Path dir, Path folder) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            EventQueue.invokeLater(alice.recordItem::doClick);
            Window save = StartTest.awaitWindow(Window.class, w -> find(w, JFileChooser.class) != null);
            run(() -> {
                JFileChooser chooser = find(save, JFileChooser.class);
                chooser.setSelectedFile(folder.toFile());
                chooser.approveSelection();
            });
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void aRejectedCommandEndsTheFrameButKeepsWhatItDrew() throws Exception {
        FrameDecoderPanel view = new FrameDecoderPanel();
        view.reset(null, null, 64, 48);
        // 3-bit opcodes; x in 7 bits, y in 6: the cursor (5) at 10,10; then a red fill (7) of the
        // whole image and an empty rectangle, which is refused; then the cursor moves away.
        for (byte[] f : new byte[][] { frame(3, 5, 7, 10, 6, 10), frame(3, 7, 7, 0, 6, 0, 7, 64, 6, 48, 15, 0x7C00, 3, 7, 7, 5, 6, 5, 7, 5, 6, 5),
                frame(3, 5, 7, 40, 6, 30) }) {
            view.decode(false, f, 0, f.length);
        }
        assertEquals(0xF80000, view.image.getRGB(12, 12) & 0xFFFFFF, "red kept where the cursor was");
    }

    /** A frame of the screencast format, not deflated: pairs of bit count and value, high bits first. */
    static byte[] frame(int... fields) {
        byte[] out = new byte[32];
        int bit = 8;
        for (int i = 0; i < fields.length; i += 2) {
            for (int k = fields[i] - 1; k >= 0; k--, bit++) {
                out[bit >> 3] |= (fields[i + 1] >> k & 1) << (7 - (bit & 7));
            }
        }
        return Arrays.copyOf(out, (bit + 7) >> 3);
    }

    @Test
    void speakerVideoWithoutACameraEndsQuietlyOnBothSides() throws Exception {
        try {
            // The room's bits as the server sends them (text log, whiteboard, list, emoticons,
            // screencast), now with speaker video at preset 1; a talk burst starts the camera, and
            // there is none.
            run(() -> alice.setRoomFlags(0xDA0, 0x11));
            FutureTask<Object> burst = new FutureTask<>(alice::updateVideoCapture, null);
            new Thread(burst).start();
            burst.get(5, TimeUnit.SECONDS);
            WaitDialog own = await(() -> dialog(alice));
            await(() -> call(() -> own.reader == null && !own.playing && !own.active && !own.isVisible()));

            // A video frame from a camera elsewhere: no decoder, so nothing shows and the worker stops.
            alice.client.sendVideo(1, alice.clientId, 500, new byte[64], 0, 64);
            WaitDialog seen = await(() -> dialog(bob));
            await(() -> call(() -> seen.worker != null || seen.peek() == null));
            await(() -> call(() -> seen.worker == null && !seen.busy && seen.peek() == null && !seen.isVisible()));
            assertEquals(List.of(), thrownIn(StreamReaderThread.class, QueueWorkerThread.class));
        } finally {
            run(() -> alice.setRoomFlags(0xDA0, 0));
        }
    }

    /** What threads running these classes threw. */
    static List<Throwable> thrownIn(Class<?>... classes) {
        List<Throwable> found = new ArrayList<>();
        for (Throwable e : thrown) {
            for (StackTraceElement frame : e.getStackTrace()) {
                for (Class<?> type : classes) {
                    if (frame.getClassName().equals(type.getName()) && !found.contains(e)) {
                        found.add(e);
                    }
                }
            }
        }
        return found;
    }

    static WaitDialog dialog(MainFrame owner) {
        for (Window w : Window.getWindows()) {
            if (w instanceof WaitDialog && ((WaitDialog) w).owner == owner) {
                return (WaitDialog) w;
            }
        }
        return null;
    }

    /** Shares the board's area as the whiteboard does once an area is chosen; returns the sender thread once bob sees it. */
    static Thread share(MainFrame f) throws Exception {
        run(() -> f.startScreencast(board.getBounds()));
        awaitShown(bob);
        return call(() -> f.screencastWindow.thread);
    }

    static void ended(Thread sender) throws Exception {
        sender.join(15000);
        assertFalse(sender.isAlive(), "sender ended");
        assertEquals(List.of(), thrownIn(FrameSender.class));
        await(() -> call(() -> bob.screencastSender == null && !alice.screencasting));
    }

    static void awaitShown(MainFrame viewer) throws Exception {
        await(() -> call(() -> viewer.screencastSender != null && same(viewer.screencastSender.image, picture)));
    }

    /** Equal in the 15-bit colours the screencast carries. */
    static boolean same(BufferedImage seen, BufferedImage painted) {
        if (seen == null || seen.getWidth() != painted.getWidth() || seen.getHeight() != painted.getHeight()) {
            return false;
        }
        for (int y = 0; y < seen.getHeight(); y++) {
            for (int x = 0; x < seen.getWidth(); x++) {
                if (((seen.getRGB(x, y) ^ painted.getRGB(x, y)) & 0xF8F8F8) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    static void show(BufferedImage image) throws Exception {
        run(() -> {
            picture = image;
            board.repaint();
        });
    }

    static BufferedImage noise(long seed) {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seed);
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, r.nextInt(0x1000000));
            }
        }
        return image;
    }

    static BufferedImage plain(Color color) {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 200, 150);
        g.dispose();
        return image;
    }

    static void say(MainFrame from, String text) throws Exception {
        run(() -> {
            ChatPanel chat = from.chatPanel;
            chat.recipientBox.setSelectedItem(chat.allPlayers);
            chat.inputArea.clearPlaceholder();
            chat.inputArea.textPane.setText(text);
            chat.inputArea.sendText();
        });
        await(() -> call(() -> {
            ConversationPanel all = (ConversationPanel) alice.chatPanel.tabs.getComponentAt(0);
            return all.document.getText(0, all.document.getLength()).contains(text);
        }));
    }

    /** A line on the whiteboard, drawn with the mouse. */
    static void draw(MainFrame f, int x0, int y0, int x1, int y1) throws Exception {
        AnnotationPanel p = f.whiteboardHandler;
        run(() -> f.tabs.selectTab(p));
        await(() -> call(() -> !p.firstLayout));
        run(() -> {
            p.lineToggle.doClick();
            Component canvas = find(p, ImageCanvas.class);
            int[][] points = { { MouseEvent.MOUSE_PRESSED, x0, y0 }, { MouseEvent.MOUSE_DRAGGED, x1, y1 }, { MouseEvent.MOUSE_RELEASED, x1, y1 } };
            for (int[] e : points) {
                canvas.dispatchEvent(new MouseEvent(canvas, e[0], 0, MouseEvent.BUTTON1_DOWN_MASK, e[1], e[2], 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
