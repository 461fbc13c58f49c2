package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the decision of the pressed button to the selected request: 0 admits, 1 rejects and
 * 2 banishes.
 */
final class DecisionButtonListener implements ActionListener {

    private ApprovalDialog owner;

    DecisionButtonListener(ApprovalDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == owner.acceptButton) {
            owner.applyDecision(0);
        }
        else if (event.getSource() == owner.rejectButton) {
            owner.applyDecision(1);
        }
        else if (event.getSource() == owner.banishButton) {
            owner.applyDecision(2);
        }
    }
}
