/*
 * Forwards any action event to its dialog's applyDecision with the fixed code 1, and the event
 * itself is ignored.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EscapeRejectListener implements ActionListener {

    private ApprovalDialog owner;

    EscapeRejectListener(ApprovalDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        owner.applyDecision(1);
    }
}
