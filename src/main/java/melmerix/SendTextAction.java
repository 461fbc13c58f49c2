package melmerix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Enter in the input pane sends the typed text.
 */
final class SendTextAction extends AbstractAction {

    private ConversationPanel panel;

    SendTextAction(ConversationPanel panel, String name) {
        super(name);
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.sendText();
    }
}
