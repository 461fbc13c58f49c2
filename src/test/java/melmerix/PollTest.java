package melmerix;

import static melmerix.Conference.await;
import static melmerix.Conference.call;
import static melmerix.Conference.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The poll jobs, with alice (the room's moderator) owning the polls and bob and carol answering. */
class PollTest {
    static Conference c;
    static MainFrame alice, bob, carol;

    @BeforeAll
    static void join() throws Exception {
        c = new Conference();
        alice = c.join("alice");
        bob = c.join("bob");
        carol = c.join("carol");
        c.awaitEveryoneListed();
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    /** Moderator > Close Poll ends a poll a test left open. */
    @AfterEach
    void closeOpenPoll() throws Exception {
        if (call(() -> alice.pollId >= 0)) {
            run(() -> alice.newPollItem.doClick());
        }
        for (MainFrame f : c.clients) {
            await(() -> call(() -> f.pollId < 0 && f.tabs.pollComponent == null));
        }
    }

    // ---- one test a job

    @Test
    void newPollReachesEveryOtherClient() throws Exception {
        PollResultsPanel results = begin("Lunch where?", "Pizza", "B", "Salad");
        assertEquals("Close Poll", call(() -> alice.newPollItem.getText()));
        assertArrayEquals(new String[] { "Lunch where?", "Pizza", "B", "Salad" }, results.results.names);
        for (MainFrame f : new MainFrame[] { bob, carol }) {
            PollAnswersPanel answers = answers(f);
            assertTrue(call(() -> answers.titleLabel.getText()).contains("Lunch where?"));
            assertEquals(3, answers.count);
            assertEquals("<html><p>B</p></html>", call(() -> answers.answerButtons[2].getText()));
            assertFalse(call(() -> answers.okButton.isEnabled()), "OK waits for a pick");
        }
    }

    @Test
    void voteReachesTheOwnerWhoseResultsCountIt() throws Exception {
        PollResultsPanel results = begin("Colour?", "Red", "Green");
        vote(bob, 2);
        vote(carol, 2);
        await(() -> call(() -> results.results.values[2] == 2));
        assertEquals(0, results.results.values[1]);
        assertEquals("<html><p>bob, carol", call(() -> results.voteLabels[2].getText()));
        PollAnswersPanel answers = answers(bob);
        assertFalse(call(() -> answers.okButton.isVisible() || answers.answerButtons[1].isEnabled()), "one answer only");
        assertTrue(call(() -> alice.getParticipant(bob.clientId).pinned), "voters lose the unknown mark");
    }

    @Test
    void publishedResultsShowTheCountsToEveryoneElse() throws Exception {
        PollResultsPanel results = begin("Tea or coffee?", "Tea", "Coffee", "Water");
        vote(bob, 1);
        await(() -> call(() -> results.results.values[1] == 1));
        run(() -> results.showResultsButton.doClick());
        assertFalse(call(() -> results.showResultsButton.isVisible()));
        for (MainFrame f : new MainFrame[] { bob, carol }) {
            PollResultsPanel shown = await(() -> call(() -> f.tabs.pollComponent instanceof PollResultsPanel
                    ? (PollResultsPanel) f.tabs.pollComponent : null));
            assertArrayEquals(new String[] { "Tea or coffee?", "Tea", "Coffee", "Water" }, shown.results.names);
            assertArrayEquals(new short[] { 0, 1, 0, 0 }, shown.results.values);
            assertNull(shown.showResultsButton, "only the owner publishes");
        }
    }

    @Test
    void resultsAreSavedToTheRecordingFile(@TempDir Path dir) throws Exception {
        PollResultsPanel results = begin("Best day?", "Monday", "Friday");
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            EventQueue.invokeLater(() -> alice.recordItem.doClick());
            JDialog save = StartTest.awaitWindow(JDialog.class, d -> find(d, JFileChooser.class).size() == 1);
            run(() -> {
                JFileChooser chooser = find(save, JFileChooser.class).get(0);
                chooser.setSelectedFile(dir.resolve("webcast").toFile());
                chooser.approveSelection();
            });
        } finally {
            System.setProperty("user.home", home);
        }
        await(() -> call(() -> alice.recording));
        vote(carol, 2);
        await(() -> call(() -> results.results.values[2] == 1));
        run(() -> results.showResultsButton.doClick());
        run(() -> alice.recordItem.doClick());
        String xml = Files.readString(dir.resolve("webcast").resolve("presentation.xml"));
        assertTrue(xml.matches("(?s).*<poll t=\"\\d+\" v0=\"Best day\\?\" n0=\"0\" v1=\"Monday\" n1=\"0\" v2=\"Friday\" n2=\"1\"/>.*"), xml);
    }

    @Test
    void closePollMakesThePollDisappearEverywhere() throws Exception {
        PollResultsPanel results = begin("Stay late?", "Yes", "No");
        answers(bob);
        run(() -> find(results, JButton.class).stream().filter(b -> "Close Poll".equals(b.getText())).findFirst().get().doClick());
        for (MainFrame f : c.clients) {
            await(() -> call(() -> f.pollId < 0 && f.tabs.pollComponent == null));
        }
        assertEquals("New Poll", call(() -> alice.newPollItem.getText()));
    }

    // ---- the rules the jobs rest on

    @Test
    void beginAndSaveNeedAQuestionAndTwoFilledAnswersAndSaveCompactsThePoll() throws Exception {
        JDialog dialog = openDialog();
        List<JTextComponent> fields = call(() -> find(dialog, JTextComponent.class));
        AbstractButton beginButton = button(dialog, "Begin Poll"), saveButton = button(dialog, "Save Poll");
        String[][] cases = {
            { "Q", "A", "", "", "", "" },
            { "", "A", "B", "", "", "" },
            { "  ", "A", "B", "", "", "" },
            { "Q", "A", " \t ", "", "", "" },
            { "Q", "A", "", "", "", "B" },
        };
        boolean[] enabled = { false, false, false, false, true };
        for (int i = 0; i < cases.length; i++) {
            String[] texts = cases[i];
            run(() -> {
                for (int j = 0; j < texts.length; j++) {
                    fields.get(j).setText(texts[j]);
                }
            });
            assertEquals(enabled[i], call(() -> beginButton.isEnabled()), String.join("|", texts));
            assertEquals(enabled[i], call(() -> saveButton.isEnabled()), String.join("|", texts));
        }

        // Save Poll stores the poll trimmed and without its empty answers; the recent list offers it first.
        run(() -> fields.get(0).setText("  Where to meet?  "));
        run(() -> saveButton.doClick());
        run(() -> button(dialog, "Cancel").doClick());
        assertFalse(call(() -> dialog.isVisible()));
        JDialog again = openDialog();
        run(() -> find(again, javax.swing.JComboBox.class).get(0).setSelectedIndex(1));
        List<JTextComponent> shown = call(() -> find(again, JTextComponent.class));
        assertEquals("Where to meet?|A|B|||", call(() -> String.join("|",
                shown.stream().map(JTextComponent::getText).toArray(String[]::new))));
        run(() -> button(again, "Cancel").doClick());
    }

    @Test
    void nameListEncodesAndParsesNamesAndCounts() {
        NameList list = new NameList(3);
        list.names = new String[] { "Qué?", "", "Ja" };
        list.values = new short[] { 0, 300, -1 };
        ByteBuffer out = ByteBuffer.allocate(64);
        list.write(out, true);
        byte[] wire = new byte[out.position() + 5];
        System.arraycopy(out.array(), 0, wire, 5, out.position());
        // count, (length, UTF-8) per name, flag 1, one big-endian short per name
        assertEquals(1 + 2 + 5 + 2 + 2 + 2 + 1 + 6, out.position());
        assertEquals(5, out.array()[2]);
        NameList parsed = NameList.parse(wire, 5, out.position());
        assertArrayEquals(list.names, parsed.names);
        assertArrayEquals(list.values, parsed.values);

        out.clear();
        list.write(out, false);
        assertEquals(0, out.get(out.position() - 1), "flag 0: no counts follow");
        parsed = NameList.parse(out.array(), 0, out.position());
        assertArrayEquals(list.names, parsed.names);
        assertArrayEquals(new short[3], parsed.values);

        byte[] cut = { 1, 0, 9, 'a', 'b' };
        assertThrows(BufferUnderflowException.class, () -> NameList.parse(cut, 0, cut.length));
        byte[] twoNames = "\u0002\u0000\u0001a\u0000\u0001b\u0000".getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(BufferUnderflowException.class, () -> NameList.parse(twoNames, 0, 5), "a name past len is not read");
    }

    // ---- helpers

    /** Moderator > New Poll on alice; returns the poll dialog it shows. */
    static JDialog openDialog() throws Exception {
        run(() -> alice.newPollItem.doClick());
        return StartTest.awaitWindow(JDialog.class, d -> d instanceof PollDialog && d.getOwner() == alice);
    }

    /** alice begins a poll from the dialog; returns her live results panel once the others show the poll. */
    static PollResultsPanel begin(String question, String... answers) throws Exception {
        JDialog dialog = openDialog();
        run(() -> {
            List<JTextComponent> fields = find(dialog, JTextComponent.class);
            fields.get(0).setText(question);
            for (int i = 0; i < 5; i++) {
                fields.get(i + 1).setText(i < answers.length ? answers[i] : "");
            }
            button(dialog, "Begin Poll").doClick();
        });
        assertFalse(call(() -> dialog.isVisible()));
        for (MainFrame f : new MainFrame[] { bob, carol }) {
            answers(f);
        }
        return await(() -> call(() -> alice.tabs.pollComponent instanceof JScrollPane
                ? (PollResultsPanel) ((JScrollPane) alice.tabs.pollComponent).getViewport().getView() : null));
    }

    static PollAnswersPanel answers(MainFrame f) throws Exception {
        return await(() -> call(() -> f.tabs.pollComponent instanceof PollAnswersPanel ? (PollAnswersPanel) f.tabs.pollComponent : null));
    }

    /** f picks answer i and presses OK, in the role of its own process's main window. */
    static void vote(MainFrame f, int i) throws Exception {
        PollAnswersPanel answers = answers(f);
        run(() -> {
            MainFrame main = melmeRix.instance.mainWindow;
            melmeRix.instance.mainWindow = f;
            try {
                answers.answerButtons[i].doClick();
                answers.okButton.doClick();
            } finally {
                melmeRix.instance.mainWindow = main;
            }
        });
    }

    static AbstractButton button(Container in, String text) {
        return find(in, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    static <T> List<T> find(Container in, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : in.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
