package melmerix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shift+Tab in the input pane moves the focus to the previous component.
 */
final class FocusBackwardAction extends AbstractAction {

    private ConversationPanel panel;

    FocusBackwardAction(ConversationPanel panel, String name) {
        super(name);
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        panel.textPane.transferFocusBackward();
    }
}
