package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.find;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The whiteboard jobs, with alice (moderator, all rights) and bob (draw right) in room 1. */
class WhiteboardTest {
    static Conference c;
    static MainFrame alice, bob;
    static AnnotationPanel a, b;

    @BeforeAll
    static void join() throws Exception {
        c = new Conference();
        alice = c.join("alice");
        bob = c.join("bob");
        a = alice.whiteboardHandler;
        b = bob.whiteboardHandler;
        await(() -> call(() -> alice.getParticipant(bob.clientId) != null && b.canAnnotate));
        for (MainFrame f : c.clients) {
            run(() -> f.tabs.selectTab(f.whiteboardHandler));
            await(() -> call(() -> !f.whiteboardHandler.firstLayout));
        }
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    /** Every test starts from a blank board with annotations shown. */
    @BeforeEach
    void blank() throws Exception {
        run(() -> a.loadImage(null));
        await(() -> call(() -> b.undoList.isEmpty() && b.redoList.isEmpty() && b.canvasSize.width == 640
                && a.undoList.isEmpty() && a.canvasSize.width == 640 && a.annotationsOn && b.annotationsOn));
    }

    @Test
    void strokesOfEveryToolColourAndThicknessReachBob() throws Exception {
        for (int i = 0; i < 16; i++) {
            int k = i;
            run(() -> {
                ((AbstractButton) a.colorMenu.getComponent(k)).doClick();
                ((AbstractButton) a.thicknessMenu.getComponent(k % 8)).doClick();
                a.lineToggle.doClick();
            });
            drag(a, 20 + 30 * k, 20, 40 + 30 * k, 80);
        }
        AbstractButton[] tools = { a.pencilToggle, a.highlightToggle, a.checkmarkToggle };
        for (AbstractButton tool : tools) {
            run(tool::doClick);
            drag(a, 100, 300, 120, 310, 200, 330);
        }
        for (int i = 0; i < 4; i++) {
            int k = i;
            run(() -> ((AbstractButton) a.shapeMenu.getComponent(k)).doClick());
            drag(a, 300 + 60 * k, 200, 350 + 60 * k, 260);
        }
        await(() -> call(() -> b.undoList.size() == 23));
        @SuppressWarnings("unchecked")
        List<Annotation> got = call(() -> new ArrayList<Annotation>(b.undoList));
        Collections.reverse(got);
        for (int i = 0; i < 16; i++) {
            assertEquals(List.of(10, i, i % 8 + 1), List.of(got.get(i).type, got.get(i).colorIndex, got.get(i).size));
        }
        assertEquals(List.of(13, 9, 11, 5, 3, 6, 4), got.subList(16, 23).stream().map(x -> x.type).toList());
        assertTrue(got.get(16).pointCount > 2, "freeform points");
    }

    @Test
    void textFromTheEditorReachesBob() throws Exception {
        run(a.textToggle::doClick);
        drag(a, 50, 300, 300, 360);
        TextEditorDialog t = field(a, "textTool");
        await(() -> call(t::isShowing));
        run(() -> {
            JToolBar bar = (JToolBar) t.getContentPane().getComponent(0);
            for (int i = 1; i <= 2; i++) {
                if (!((AbstractButton) bar.getComponent(i)).isSelected()) {
                    ((AbstractButton) bar.getComponent(i)).doClick();
                }
            }
            t.textPane.setText("Hello bob");
            a.pencilToggle.doClick();
        });
        await(() -> call(() -> b.undoList.size() == 1));
        Annotation text = call(() -> (Annotation) b.undoList.getFirst());
        assertEquals(List.of(12, "Hello bob", true, TextEditorDialog.underlineAttributes),
                List.of(text.type, text.note, text.font.isItalic(), text.attributes));
    }

    @Test
    void laserPointerMovesOnBobsBoardAndStaysWithAlice() throws Exception {
        run(a.laserToggle::doClick);
        for (int[] p : new int[][] { { 100, 120 }, { 300, 200 } }) {
            run(() -> WhiteboardTest.<Component>field(a, "canvas").dispatchEvent(mouse(a, MouseEvent.MOUSE_MOVED, p[0], p[1])));
            await(() -> call(() -> b.hoverStamp != null && b.hoverStamp.bounds.getCenterX() == p[0]
                    && b.hoverStamp.bounds.getCenterY() == p[1]));
        }
        Thread.sleep(300);
        assertEquals(0, (int) call(() -> a.toolIndex), "alice keeps the laser (no echo)");
    }

    @Test
    void undoRedoSelectiveAndClearShowOnBob() throws Exception {
        run(a.lineToggle::doClick);
        for (int i = 0; i < 3; i++) {
            drag(a, 50, 50 + 40 * i, 200, 60 + 40 * i);
        }
        await(() -> call(() -> b.undoList.size() == 3));
        List<Integer> n = call(() -> ids(a.undoList)); // newest first
        run(a.undoButton::doClick);
        expect(b, List.of(n.get(1), n.get(2)), List.of(n.get(0)));
        pick(a.selectiveUndoButton, a.undoMenu, n.get(2));
        expect(b, List.of(n.get(1)), List.of(n.get(2), n.get(0)));
        run(a.redoButton::doClick);
        expect(b, List.of(n.get(2), n.get(1)), List.of(n.get(0)));
        pick(a.selectiveRedoButton, a.redoMenu, n.get(0));
        expect(b, List.of(n.get(0), n.get(2), n.get(1)), List.of());
        Image image = call(() -> b.baseImage);
        run(a.clearButton::doClick);
        expect(b, List.of(), List.of());
        assertTrue(call(() -> b.baseImage) == image, "clear keeps the image");
    }

    @Test
    void imagesOpenedPastedAndDroppedReachBob() throws Exception {
        choose(a.openButton, png(101, 51));
        awaitImage(101, 51);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        run(() -> clipboard.setContents(new ImageTransferable(null, new BufferedImage(123, 45, BufferedImage.TYPE_INT_RGB)), null));
        run(() -> a.flavorsChanged(null));
        run(a.pasteButton::doClick);
        awaitImage(123, 45);
        File file = png(77, 33);
        run(() -> clipboard.setContents(files(file), null));
        run(() -> a.flavorsChanged(null));
        run(a.pasteButton::doClick);
        awaitImage(77, 33);
        File dropped = png(88, 44);
        assertTrue(call(() -> alice.tabs.getTransferHandler().importData(new TransferHandler.TransferSupport(alice.tabs, files(dropped)))));
        awaitImage(88, 44);
    }

    @Test
    void copyAndSaveTakeTheAnnotatedBoard() throws Exception {
        run(() -> {
            ((AbstractButton) a.colorMenu.getComponent(9)).doClick();
            a.lineToggle.doClick();
        });
        drag(a, 10, 100, 600, 100);
        await(() -> call(() -> a.undoList.size() == 1));
        run(a.copyButton::doClick);
        BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        assertEquals(0xFF0000, copied.getRGB(300, 100) & 0xFFFFFF);
        File saved = File.createTempFile("board", "");
        choose(a.saveButton, saved);
        File png = new File(saved.getPath() + ".png");
        BufferedImage image = await(() -> {
            try {
                return ImageIO.read(png); // once it is written in full
            } catch (java.io.IOException e) {
                return null;
            }
        });
        assertEquals(List.of(640, 480, 0xFF0000), List.of(image.getWidth(), image.getHeight(), image.getRGB(300, 100) & 0xFFFFFF));
    }

    @Test
    void lateJoinersSeeTheBoardAndLeaveTheLaserAlone() throws Exception {
        run(a.lineToggle::doClick);
        for (int i = 0; i < 3; i++) {
            drag(a, 50, 50 + 40 * i, 200, 60 + 40 * i);
        }
        await(() -> call(() -> a.undoList.size() == 3));
        for (int i = 1; i <= 2; i++) {
            int n = i;
            run(a.undoButton::doClick);
            await(() -> call(() -> a.redoList.size() == n));
        }
        run(a.laserToggle::doClick);
        AnnotationPanel k = c.join("carol").whiteboardHandler;
        await(() -> call(() -> k.undoList.size() == 1 && k.redoList.size() == 2));
        assertEquals(call(() -> ids(a.undoList) + " " + ids(a.redoList)), call(() -> ids(k.undoList) + " " + ids(k.redoList)));
        Thread.sleep(500);
        assertEquals(0, (int) call(() -> a.toolIndex), "the joiner sent no pointer");
        run(a.toggleAnnotationsButton::doClick);
        await(() -> call(() -> !k.annotationsOn));
        AnnotationPanel l = c.join("dave").whiteboardHandler;
        await(() -> call(() -> l.undoList.size() == 1 && l.redoList.size() == 2 && !l.annotationsOn));
        run(a.toggleAnnotationsButton::doClick);
    }

    @Test
    void annotationsHideAndSlidesTurnOnBobsBoard() throws Exception {
        run(a.lineToggle::doClick);
        drag(a, 50, 50, 200, 60);
        run(a.toggleAnnotationsButton::doClick);
        await(() -> call(() -> !b.annotationsOn && !b.lineToggle.isEnabled()));
        run(a.toggleAnnotationsButton::doClick);
        await(() -> call(() -> b.annotationsOn && b.undoList.size() == 1));
        choose(a.presentationButton, odp("One", "Two", "Three"));
        await(() -> call(() -> a.pageCount == 3 && pending().endsWith("/x1.png")));
        run(a.nextSlideButton::doClick);
        await(() -> call(() -> pending().endsWith("/x2.png")));
        run(() -> ((AbstractButton) a.pageMenu.getComponent(2)).doClick());
        await(() -> call(() -> pending().endsWith("/x3.png")));
        run(a.prevSlideButton::doClick);
        await(() -> call(() -> pending().endsWith("/x2.png") && b.baseImage != null));
        // pages past the menu's 99 are still shown
        String first = pending().replace("/x2.png", "/x1.png");
        run(() -> a.populateSlides(first + "\r\n120\r\n" + "p".repeat(120)));
        run(() -> a.showPage(100));
        await(() -> call(() -> pending().endsWith("/x100.png")));
    }

    @Test
    void windowAndAreaSnapshotsLandOnBobsBoard() throws Exception {
        EventQueue.invokeLater(a.snapshotButton::doClick);
        WindowSnapshotDialog d = StartTest.awaitWindow(WindowSnapshotDialog.class, w -> true);
        JComponent camera = d.contentPanel;
        int outside = call(() -> -camera.getLocationOnScreen().x + 5);
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED }) {
            run(() -> camera.dispatchEvent(new MouseEvent(camera, id, 0, 0, outside, 5, 1, false, MouseEvent.BUTTON1)));
        }
        java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        awaitImage(screen.width, screen.height);
        assertTrue(call(alice::isVisible), "main window shown again");
        EventQueue.invokeLater(a.screencastAreaItem::doClick);
        ScreenSelector s = StartTest.awaitWindow(ScreenSelector.class, w -> true);
        run(() -> s.dispatchEvent(new KeyEvent(s, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
        await(() -> call(() -> alice.screencasting && alice.screencastSender.image != null));
        run(a.screencastToggle::doClick);
        awaitImage(s.selection.width, s.selection.height);
        // where the screen cannot be captured, the window comes back at once
        melmeRix.screencastSupported = false;
        try {
            run(a.snapshotButton::doClick);
            assertTrue(call(alice::isVisible), "main window shown again");
        } finally {
            melmeRix.screencastSupported = true;
        }
    }

    @Test
    void moderatorSetsBobsWhiteboardRights() throws Exception {
        try {
            rights(alice.wbNoPermRadio);
            await(() -> call(() -> !b.canAnnotate && !b.toolBar.isVisible()));
            drag(b, 10, 10, 100, 100);
            rights(alice.wbDrawClearRadio);
            await(() -> call(() -> b.clearButton.isEnabled() && !b.openButton.isEnabled()));
            run(b.lineToggle::doClick);
            drag(b, 10, 200, 100, 200);
            await(() -> call(() -> a.undoList.size() == 1));
            assertEquals(10, (int) call(() -> ((Annotation) a.undoList.getFirst()).type), "only the line drawn with the right");
            run(b.clearButton::doClick);
            await(() -> call(() -> a.undoList.isEmpty()));
            rights(alice.wbDrawClearLoadRadio);
            await(() -> call(() -> b.openButton.isEnabled() && b.toggleAnnotationsButton.isEnabled()));
        } finally {
            rights(alice.wbDrawRadio);
            await(() -> call(() -> b.canAnnotate && !b.clearButton.isEnabled() && !b.openButton.isEnabled()));
        }
    }

    /** Encoding and decoding through Annotation.serialize and decodeAnnotation, on a board of its own. */
    @Test
    void recordsDecodeAsEncodedAndBadOnesAreRefused() throws Exception {
        AnnotationPanel p = call(() -> new AnnotationPanel(alice));
        Annotation f = new Annotation(a);
        f.type = 13;
        f.xPoints = new int[] { 10, 30, 31, 5 };
        f.yPoints = new int[] { 10, 7, 60, 60 };
        f.pointCount = 4;
        Annotation d = decode(p, f, 1);
        // jumps beyond -8..7 go out as steps that end on every sent point
        assertEquals(List.of(16, 10, 10, 30, 7, 31, 60, 5, 60), List.of(d.pointCount, d.xPoints[0], d.yPoints[0],
                d.xPoints[3], d.yPoints[3], d.xPoints[11], d.yPoints[11], d.xPoints[15], d.yPoints[15]));
        Annotation t = new Annotation(a);
        t.type = 12;
        t.font = new java.awt.Font("Courier New", java.awt.Font.BOLD, 26);
        t.attributes = TextEditorDialog.plainAttributes;
        t.note = "é ok";
        t.colorIndex = 5;
        d = decode(p, t, 2);
        assertEquals(List.of("é ok", t.font.getFamily(), true, false, 26, 5), List.of(d.note, d.font.getName(), d.font.isBold(), d.font.isItalic(), d.font.getSize(), d.colorIndex));
        byte[] bad = packet(t, 3);
        for (int[] change : new int[][] { { 4, 0 }, { 4, 18 }, { 2, 18 } }) {
            byte[] q = bad.clone();
            q[change[0]] = (byte) change[1];
            assertFalse(call(() -> p.decodeAnnotation(q, q.length)));
        }
        assertEquals(2, (int) call(() -> p.undoList.size()), "bad records are not kept");
    }

    /** Undo sends the target to the redo list (a continuation drops it), redo brings it back newest first. */
    @Test
    void undoAndRedoKeepTheirOrder() throws Exception {
        AnnotationPanel p = call(() -> new AnnotationPanel(alice));
        Annotation r = new Annotation(a);
        r.type = 3;
        r.endX = r.endY = 20;
        for (int id = 1; id <= 4; id++) {
            decode(p, r, id);
        }
        r.type = 14;
        decode(p, r, 2);
        decode(p, r, 4);
        r.size = 1;
        decode(p, r, 1);
        assertEquals(List.of(3), call(() -> ids(p.undoList)));
        assertEquals(List.of(4, 2), call(() -> ids(p.redoList)));
        r.type = 15;
        r.size = 0;
        decode(p, r, 2);
        assertEquals(List.of(2, 3), call(() -> ids(p.undoList)));
        r.type = 3;
        byte[] redoEntry = packet(r, 9);
        redoEntry[1] = 1;
        assertFalse(call(() -> p.decodeAnnotation(redoEntry, redoEntry.length)), "a replayed redo entry is not published");
        assertEquals(List.of(9, 4), call(() -> ids(p.redoList)));
    }

    // ---- helpers

    static Annotation decode(AnnotationPanel p, Annotation r, int id) throws Exception {
        byte[] q = packet(r, id);
        assertTrue(call(() -> p.decodeAnnotation(q, q.length)));
        return call(() -> p.undoList.isEmpty() ? null : (Annotation) p.undoList.getFirst());
    }

    /** A type 6 packet as the server relays it: the record with id in bytes 6-7. */
    static byte[] packet(Annotation r, int id) {
        r.serialize();
        byte[] q = new byte[4 + r.length];
        q[0] = 6;
        q[2] = (byte) r.length;
        q[3] = (byte) (r.length >> 8);
        System.arraycopy(r.buffer, 0, q, 4, r.length);
        q[6] = (byte) id;
        q[7] = (byte) (id >> 8);
        return q;
    }

    static void rights(JMenuItem item) throws Exception {
        run(() -> {
            alice.setPopupUser(alice.getParticipant(bob.clientId));
            item.doClick();
        });
    }

    static void expect(AnnotationPanel p, List<Integer> undo, List<Integer> redo) throws Exception {
        await(() -> call(() -> ids(p.undoList).equals(undo) && ids(p.redoList).equals(redo)));
    }

    static void pick(AbstractButton button, Container menu, int id) throws Exception {
        run(() -> {
            button.doClick();
            find(menu, JMenuItem.class, m -> Integer.valueOf(id).equals(m.getClientProperty("wop"))).doClick();
        });
    }

    static List<Integer> ids(List<?> list) {
        return list.stream().map(o -> ((Annotation) o).id).toList();
    }

    static String pending() {
        return String.valueOf((Object) field(b, "pendingFile"));
    }

    static void awaitImage(int w, int h) throws Exception {
        await(() -> call(() -> b.baseImage != null && b.baseImage.getWidth(null) == w && b.baseImage.getHeight(null) == h));
    }

    /** Clicks the button, then picks the file in the file chooser it opens. */
    static void choose(AbstractButton button, File file) throws Exception {
        EventQueue.invokeLater(button::doClick);
        Window w = StartTest.awaitWindow(Window.class, x -> find(x, JFileChooser.class) != null);
        run(() -> {
            JFileChooser chooser = find(w, JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static File png(int w, int h) throws Exception {
        File f = File.createTempFile("image", ".png");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** A presentation with one page per title. */
    static File odp(String... titles) throws Exception {
        File f = File.createTempFile("slides", ".odp");
        f.deleteOnExit();
        String ns = " xmlns:%1$s='urn:oasis:names:tc:opendocument:xmlns:%2$s:1.0'";
        String page = "<d:page><d:frame><d:text-box><t:p>%s</t:p></d:text-box></d:frame></d:page>";
        String xml = "<o:document-content" + ns.formatted("o", "office") + ns.formatted("d", "drawing") + ns.formatted("t", "text")
                + "><o:body><o:presentation>" + page.repeat(titles.length).formatted((Object[]) titles) + "</o:presentation></o:body></o:document-content>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("content.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static Transferable files(File file) {
        return new StringSelection("") {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return List.of(file);
            }
        };
    }

    static MouseEvent mouse(AnnotationPanel p, int id, int x, int y) {
        return new MouseEvent(field(p, "canvas"), id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
    }

    /** Presses at the first point, drags through the others and releases at the last. */
    static void drag(AnnotationPanel p, int... xy) throws Exception {
        run(() -> {
            Component cv = field(p, "canvas");
            cv.dispatchEvent(mouse(p, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]));
            for (int i = 2; i < xy.length; i += 2) {
                cv.dispatchEvent(mouse(p, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]));
            }
            cv.dispatchEvent(mouse(p, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]));
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            return (T) Conference.field(o, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
