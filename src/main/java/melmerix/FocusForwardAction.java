package melmerix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Tab in the input pane moves the focus to the next component.
 */
final class FocusForwardAction extends AbstractAction {

    private ConversationPanel panel;

    FocusForwardAction(ConversationPanel panel, String name) {
        super(name);
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.textPane.transferFocus();
    }
}
