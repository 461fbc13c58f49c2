package melmerix;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

//-----------------------------------------------------------
//    PollDialog.java
//
//    Dialog box for initiating a poll (survey) in a chat room.
//
//-----------------------------------------------------------

public final class PollDialog extends JDialog implements SelectionListener {

    private PollPanel pollPanel;

//-----------------------------------------------------------
//    PollDialog constructor.
//-----------------------------------------------------------

    public PollDialog(Frame frame, boolean modal) {
        // The dialog is created non-modal whatever modal is passed.
        super(frame, false);
        pollPanel = new PollPanel(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Poll");
        setAlwaysOnTop(true);
        setLocationByPlatform(true);
        pack();
        getContentPane().add(pollPanel, BorderLayout.CENTER);
        pack();
        // The parent frame must be showing, since getLocationOnScreen throws otherwise.
        setLocation(getParent().getLocationOnScreen());
        setVisible(true);
        // Enter then presses Begin Poll, but only while that button is enabled.
        getRootPane().setDefaultButton(pollPanel.beginButton);
    }
//-----------------------------------------------------------
//    createRootPane: create the root pane used by this dialog. Bind the escape key
//    to dismiss the dialog.
//-----------------------------------------------------------

    @Override
    protected final JRootPane createRootPane() {
        // JDialog calls this from its own constructor, before pollPanel exists. The Escape binding
        // must therefore not depend on any fields.
        DialogHideListener hideListener = new DialogHideListener(this);
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(hideListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

//-----------------------------------------------------------
//    onItem: Send the poll data to the chat room using the parent MainFrame.
//    onDone: Hide (close) the dialog.
//-----------------------------------------------------------

    public final void onItem(NameList poll) {
        // Room for the count and flag bytes and six texts of up to 255 characters in UTF-8. The
        // buffer is handed over with its position just past the written data.
        ByteBuffer buffer = ByteBuffer.allocate(2 + 6 * (2 + 3 * 255));
        poll.write(buffer, false);
        ((MainFrame)getParent()).sendPoll(buffer);
        setVisible(false);
    }

    public final void onDone() {
        setVisible(false);
    }
}
