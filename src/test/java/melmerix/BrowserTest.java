package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.find;
import static melmerix.Conference.field;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The shared browser, synchronized browsing, favorites, presentations and help. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BrowserTest {
    static Conference c;
    static MainFrame alice, bob;
    static Path home;
    static final String HELP = "http://localhost:7480/help/1";

    @BeforeAll
    static void join() throws Exception {
        // the Favorites menu reads the bookmarks below this home; preferences (upload cache) go there too
        home = Files.createTempDirectory("browsertest");
        profile(home, "[Profile0]\nIsRelative=1\nPath=abc.default\n", home.resolve(".mozilla/firefox/abc.default"));
        System.setProperty("user.home", home.toString());
        c = new Conference();
        alice = c.join("alice");
        bob = c.join("bob");
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    /** Writes profiles.ini and a Netscape bookmark file in dir. */
    static void profile(Path home, String ini, Path dir) throws Exception {
        Files.createDirectories(dir);
        Files.createDirectories(home.resolve(".mozilla/firefox"));
        Files.writeString(home.resolve(".mozilla/firefox/profiles.ini"), "; written by the test\n[General]\n" + ini);
        Files.writeString(dir.resolve("bookmarks.html"), "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<H1>Bookmarks Menu</H1>\n"
                + "<DL><p>\n<DT><A HREF=\"" + HELP + "\">Room help</A>\n<DT><A HREF=\"place:sort=8\">Recent Tags</A>\n"
                + "<DT><H3>Conference</H3>\n<DL><p>\n<DT><A HREF=\"http://localhost:7480/home/1\">Home</A>\n</DL><p>\n"
                + "<DT><A HREF=\"http://localhost:7480/home/2\">After</A>\n</DL><p>\n");
    }

    static String url(MainFrame f) throws Exception {
        return call(() -> f.browserPanel.currentUrl);
    }

    static void awaitUrl(MainFrame f, String url) throws Exception {
        await(() -> url.equals(url(f)));
    }

    /** Waits up to 30 s: a conversion is polled again only after about 10 s. */
    static void awaitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call(), "condition not met in 30 s");
    }

    /** Waits until alice's browser shows page 1 of a presentation other than before. */
    static String awaitDeck(String before) throws Exception {
        awaitLong(() -> String.valueOf(url(alice)).matches("http://localhost:7480/store/\\d+/x1.htm") && !url(alice).equals(before));
        return url(alice);
    }

    /** Types an address into the browser's address field and presses Enter. */
    static void type(MainFrame f, String address) throws Exception {
        run(() -> {
            f.browserPanel.urlField.setText(address);
            f.browserPanel.urlField.postActionEvent();
        });
    }

    /** The message of the option pane shown now; the pane is closed. */
    static String message() throws Exception {
        JDialog d = StartTest.awaitWindow(JDialog.class, w -> find(w.getContentPane(), JOptionPane.class) != null);
        assertNotNull(d, "message shown");
        String text = call(() -> String.valueOf(find(d.getContentPane(), JOptionPane.class).getMessage()));
        run(() -> d.setVisible(false));
        return text;
    }

    /** Opens a presentation as the moderator does: the toolbar button, then the file chooser. */
    static void open(File file) throws Exception {
        SwingUtilities.invokeLater(() -> alice.browserPanel.presentationsButton.doClick());
        JDialog d = StartTest.awaitWindow(JDialog.class, w -> find(w.getContentPane(), JFileChooser.class) != null);
        assertNotNull(d, "file chooser shown");
        run(() -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** A .pptx with n slides whose titles start with title. */
    static File deck(String title, int n) throws Exception {
        File file = Files.createTempFile(home, title, ".pptx").toFile();
        String ns = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\""
                + "http://schemas.openxmlformats.org/officeDocument/2006/relationships\" "
                + "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";
        StringBuilder ids = new StringBuilder(), rels = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 1; i <= n; i++) {
                ids.append("<p:sldId id=\"").append(255 + i).append("\" r:id=\"rId").append(i).append("\"/>");
                rels.append("<Relationship Id=\"rId").append(i).append("\" Target=\"slides/slide").append(i).append(".xml\"/>");
                entry(zip, "ppt/slides/slide" + i + ".xml", "<p:sld " + ns + "><p:cSld><p:spTree><p:sp><p:txBody><a:p><a:r><a:t>"
                        + title + " " + i + "</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>");
            }
            entry(zip, "ppt/presentation.xml", "<p:presentation " + ns + "><p:sldIdLst>" + ids + "</p:sldIdLst></p:presentation>");
            entry(zip, "ppt/_rels/presentation.xml.rels",
                    "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" + rels + "</Relationships>");
        }
        return file;
    }

    static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    static String slide(String firstSlide, int n) {
        return firstSlide.replace("x1.htm", "x" + n + ".htm");
    }

    @Test
    void a_browserShowsHomeOpensTypedAddressAndFollowsHistory() throws Exception {
        String homePage = call(() -> alice.homeUrl);
        awaitUrl(alice, homePage);
        // the home page is in the history, not still loading, so the next page goes after it
        cM browser = (cM) alice.browserPanel.fxBrowser;
        await(() -> browser.history.getEntries().size() == 1);
        type(alice, "localhost:7480/help/1");
        awaitUrl(alice, HELP);
        await(() -> call(() -> alice.browserPanel.backButton.isEnabled() && alice.backItem.isEnabled()));
        assertFalse(call(() -> alice.browserPanel.forwardButton.isEnabled() || alice.forwardItem.isEnabled()));

        run(() -> alice.backItem.doClick());
        awaitUrl(alice, homePage);
        await(() -> call(() -> alice.browserPanel.forwardButton.isEnabled() && alice.forwardItem.isEnabled()));
        assertFalse(call(() -> alice.browserPanel.backButton.isEnabled() || alice.backItem.isEnabled()));
        run(() -> alice.browserPanel.forwardButton.doClick());
        awaitUrl(alice, HELP);
        run(() -> alice.homeItem.doClick());
        awaitUrl(alice, homePage);

        // a page's status text (window.status) shows in the status bar
        Platform.runLater(() -> browser.webEngine.executeScript("window.status = '" + HELP + "'"));
        JLabel status = (JLabel) field(alice, "statusLabel");
        await(() -> call(() -> status.isVisible() && HELP.equals(status.getText())));
    }

    @Test
    void b_synchronizedBrowsingSendsPagesUntilTurnedOff() throws Exception {
        run(() -> alice.syncBrowseItem.doClick());
        type(alice, "localhost:7480/help/1");
        awaitUrl(bob, HELP);
        type(alice, "localhost:7480/home/2");
        awaitUrl(bob, "http://localhost:7480/home/2");
        // while the moderator presents, the others cannot browse
        assertFalse(call(() -> bob.tabs.tabs.isEnabled()));

        run(() -> alice.syncBrowseItem.doClick());
        await(() -> call(() -> bob.tabs.tabs.isEnabled()));
        type(alice, "localhost:7480/help/1");
        awaitUrl(alice, HELP);
        Thread.sleep(2500);
        assertEquals("http://localhost:7480/home/2", url(bob));
    }

    @Test
    void c_favoritesOpenBookmarksOfTheLocalBrowserInTheSharedBrowser() throws Exception {
        type(alice, "localhost:7480/home/2");
        awaitUrl(alice, "http://localhost:7480/home/2");
        JMenu favorites = (JMenu) field(alice, "favoritesMenu");
        JMenu firefox = (JMenu) favorites.getMenuComponent(0);
        assertEquals(melmeRix.getString("Firefox"), firefox.getText());
        // non-web links (place:) are left out; a folder becomes a submenu; the root is never left
        assertEquals(3, firefox.getMenuComponentCount());
        assertEquals("Home", ((JMenu) firefox.getMenuComponent(1)).getItem(0).getText());
        assertEquals("After", ((JMenuItem) firefox.getMenuComponent(2)).getText());
        run(() -> ((JMenuItem) firefox.getMenuComponent(0)).doClick());
        awaitUrl(alice, HELP);
    }

    @Test
    void d_presentationUploadsConvertsAndIsShownToAll() throws Exception {
        run(() -> alice.syncBrowseItem.doClick());
        open(deck("First", 3));
        String first = awaitDeck(null);
        awaitUrl(bob, first);

        run(() -> alice.nextSlideItem.doClick());
        awaitUrl(bob, slide(first, 2));
        run(() -> ((JMenuItem) alice.browserPanel.slideMenu.getComponent(2)).doClick());
        awaitUrl(bob, slide(first, 3));
        assertFalse(call(() -> alice.nextSlideItem.isEnabled() || alice.browserPanel.nextButton.isEnabled()));
        run(() -> alice.browserPanel.previousButton.doClick());
        awaitUrl(bob, slide(first, 2));

        // a second presentation, then the first again from the cached list, on the whiteboard
        open(deck("Second", 2));
        awaitDeck(first);
        run(() -> alice.tabs.selectTab(alice.whiteboardHandler));
        run(() -> alice.whiteboardHandler.cachedMenuButton.doClick());
        JPopupMenu list = (JPopupMenu) field(alice, "cachedPresentationsMenu");
        await(() -> call(() -> list.isVisible() && list.getComponentCount() == 2));
        run(() -> {
            for (Component item : list.getComponents()) {
                if (((JMenuItem) item).getText().startsWith("First")) {
                    ((JMenuItem) item).doClick();
                }
            }
        });
        String page = first.replace("x1.htm", "x1.png");
        await(() -> page.equals(field(bob.whiteboardHandler, "pendingFile")));
        run(() -> alice.syncBrowseItem.doClick());
        run(() -> alice.tabs.selectTab(alice.browserPanel));
    }

    @Test
    void e_openPageInWhiteboardPutsSlideOrSnapshotOnEveryWhiteboard() throws Exception {
        String before = url(alice);
        open(deck("Third", 2));
        String first = awaitDeck(before);
        run(() -> alice.openWhiteboardItem.doClick());
        await(() -> first.replace("x1.htm", "x1.png").equals(field(bob.whiteboardHandler, "pendingFile")));

        type(alice, "localhost:7480/help/1");
        awaitUrl(alice, HELP);
        run(() -> alice.openWhiteboardItem.doClick());
        await(() -> String.valueOf(field(bob.whiteboardHandler, "pendingFile")).matches(
                "http://localhost:7480/store/\\d+/ivocalizesnapshot.png"));

        // a local image shown in the browser goes up as it is
        Path png = home.resolve("local.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        cM browser = (cM) alice.browserPanel.fxBrowser;
        Platform.runLater(() -> browser.webEngine.load(png.toUri().toString()));
        await(() -> String.valueOf(url(alice)).matches("file:.*/local.png"));
        SwingUtilities.invokeLater(alice.openWhiteboardItem::doClick);
        for (MainFrame f : new MainFrame[] { bob, alice }) {
            await(() -> String.valueOf(field(f.whiteboardHandler, "pendingFile")).matches("http://localhost:7480/store/\\d+/local.png"));
        }
    }

    @Test
    void f_helpOpensTheHelpPageAndAboutShowsWelcomeAndVersion() throws Exception {
        run(() -> alice.onlineHelpItem.doClick());
        awaitUrl(alice, call(() -> alice.helpUrl));
        assertEquals(HELP, url(alice));
        SwingUtilities.invokeLater(() -> alice.aboutItem.doClick());
        String text = message();
        assertTrue(text.contains("Room 1") && text.endsWith(melmeRix.getString("Version") + ": " + melmeRix.versionString), text);
    }

    @Test
    void g_slideManifestRules() throws Exception {
        PresentationPanel p = alice.browserPanel;
        // the slide pages are built from page 1's URL; the jump menu holds at most 99 of them
        run(() -> p.populateSlides("http://localhost:7480/store/9/x1.htm\r\n120\r\n"));
        assertEquals(99, call(() -> p.slideMenu.getComponentCount()));
        assertTrue(call(() -> p.jumpButton.isEnabled() && p.nextButton.isEnabled() && alice.nextSlideItem.isEnabled()));
        // slides past the menu's 99 are still shown
        run(() -> p.showSlide(100));
        awaitUrl(alice, "http://localhost:7480/store/9/x100.htm");
        run(() -> p.showSlide(12));
        awaitUrl(alice, "http://localhost:7480/store/9/x12.htm");
        assertEquals(" - 12 - ", call(() -> p.urlCombo.getSelectedItem()));
        // a manifest without its line breaks loads no deck: no slide to go to
        run(() -> p.populateSlides("http://localhost:7480/store/9/x1.htm"));
        run(() -> p.nextSlide());
        Thread.sleep(1500);
        assertEquals("http://localhost:7480/store/9/x12.htm", url(alice));
    }

    @Test
    void h_uploadRepliesAreCachedPolledAndFailuresReported() throws Exception {
        File file = deck("Cached", 2);
        open(file);
        String first = awaitDeck(url(alice));
        type(alice, "localhost:7480/help/1");
        awaitUrl(alice, HELP);
        // unchanged: the cached manifest, no new upload
        open(file);
        awaitUrl(alice, first);
        type(alice, "localhost:7480/help/1");
        awaitUrl(alice, HELP);
        // changed: uploaded and converted again
        assertTrue(file.setLastModified(file.lastModified() + 5000));
        open(file);
        awaitDeck(first);

        // a file the server cannot convert ends the polling with the upload error
        File broken = Files.createTempFile(home, "broken", ".pdf").toFile();
        Files.writeString(broken.toPath(), "%PDF-1.4 not converted here");
        open(broken);
        assertEquals(melmeRix.getString("Upload_error"), message());
    }

    @Test
    void i_bookmarkAndIniRules() throws Exception {
        Path other = Files.createTempDirectory("browsertest");
        Path abs = other.resolve("elsewhere");
        // spaces around '=', comments and an absolute profile path
        profile(other, "# comment\n[Profile0]\n  Path = " + abs + "  \nIsRelative = 0\n", abs);
        System.setProperty("user.home", other.toString());
        try {
            JMenu menu = new JMenu();
            new BookmarkMenuBuilder(null).build(menu);
            assertEquals(3, ((JMenu) menu.getMenuComponent(0)).getMenuComponentCount());
            // only [Profile0] is read
            profile(other, "[Profile1]\nIsRelative=0\nPath=" + abs + "\n", abs);
            JMenu none = new JMenu();
            new BookmarkMenuBuilder(null).build(none);
            assertEquals(0, none.getMenuComponentCount());
        } finally {
            System.setProperty("user.home", home.toString());
        }
    }
}
