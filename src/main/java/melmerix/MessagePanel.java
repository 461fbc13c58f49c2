package melmerix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A moderated message waiting for a moderator's decision, shown inside a conversation. Approve,
 * Reject and Mute sender pass 1, 2 and 3 to the callback. showResult replaces the buttons by the
 * decision and the name of the moderator who made it.
 */
final class MessagePanel extends JPanel implements ActionListener {

    int messageId;
    Participant sender;
    String message;
    Color color;
    boolean rightToLeft;

    private ValueCallback callback;
    private JButton approveButton = new JButton();
    private JButton rejectButton = new JButton();
    private JButton muteButton = new JButton();
    private JLabel resultLabel = new JLabel();
    private JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
    private JTextArea textArea = new JTextArea();

    MessagePanel(ValueCallback callback, int messageId, Participant sender, String message, Color color, boolean rightToLeft) {
        this.callback = callback;
        this.messageId = messageId;
        this.sender = sender;
        this.message = message;
        this.color = color;
        this.rightToLeft = rightToLeft;

        setLayout(new BorderLayout());
        setOpaque(false);
        buttonRow.setOpaque(false);
        add(buttonRow, BorderLayout.NORTH);

        // The buttons come first, in their own row: the text below them wraps at the
        // conversation's width (see getPreferredSize), so a long text pushes nothing out of view.
        addButton(approveButton, "/melmerix/images/ok.png", "Approve_message");
        addButton(rejectButton, "/melmerix/images/delete.png", "Reject_message");
        addButton(muteButton, "/melmerix/images/no.png", "Mute_sender");
        buttonRow.add(resultLabel);

        textArea.setText((sender == null ? "" : "[" + sender.name + "] ") + message);
        textArea.setForeground(color);
        textArea.setFont(UIManager.getFont("Label.font"));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        add(textArea, BorderLayout.CENTER);

        applyComponentOrientation(rightToLeft ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT);
    }

    private void addButton(JButton button, String icon, String tip) {
        button.setIcon(new ImageIcon(getClass().getResource(icon)));
        button.setToolTipText(melmeRix.getString(tip));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusable(false);
        button.addActionListener(this);
        buttonRow.add(button);
    }

    /**
     * As wide as the conversation's view, as high as the text needs when wrapped to it.
     */
    @Override
    public Dimension getPreferredSize() {
        JViewport view = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
        if (view != null) {
            textArea.setSize(view.getExtentSize().width - 8, Short.MAX_VALUE);
        }
        return super.getPreferredSize();
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        callback.apply(this, source == approveButton ? 1 : (source == rejectButton ? 2 : 3));
    }

    /**
     * Shows the decision (1 approved, 2 rejected, 3 sender muted) and who made it; byName may be
     * null. The buttons go away, so a message is decided once.
     */
    final void showResult(int result, String byName) {
        JButton chosen = (1 == result) ? approveButton : ((2 == result) ? rejectButton : ((3 == result) ? muteButton : null));
        if (chosen != null) {
            resultLabel.setIcon(chosen.getIcon());
            resultLabel.setToolTipText(chosen.getToolTipText());
        }
        resultLabel.setText(byName);
        approveButton.setVisible(false);
        rejectButton.setVisible(false);
        muteButton.setVisible(false);
        revalidate();
        repaint();
    }
}
