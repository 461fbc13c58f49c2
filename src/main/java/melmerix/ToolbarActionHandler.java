/*
 * Routes action events from the presentation panel's toolbar controls to the panel's matching
 * handler, comparing the event source by reference. Ten controls are checked in a fixed order, and
 * the handler holds no state besides the owning panel.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToolbarActionHandler implements ActionListener
{
    private PresentationPanel owner;
    
    ToolbarActionHandler(final PresentationPanel presentationPanel) {
        super();
        this.owner = presentationPanel;
    }
    
    /**
     * At most one handler runs per event; a source matching none of the fields, or a field that is
     * still null, produces no call.
     */
    public final void actionPerformed(final ActionEvent actionEvent) {
        if (actionEvent.getSource() == this.owner.backButton) {
            this.owner.backButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.forwardButton) {
            this.owner.forwardButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.whiteboardButton) {
            this.owner.whiteboardButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.presentationsButton) {
            this.owner.presentationsButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.cachedButton) {
            this.owner.cachedButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.previousButton) {
            this.owner.previousButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.jumpButton) {
            this.owner.jumpButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.nextButton) {
            this.owner.nextButtonActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.urlCombo) {
            // The URL combo is matched like the buttons, so every action event it fires goes to
            // urlComboActionPerformed, whatever triggered it.
            this.owner.urlComboActionPerformed(actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.reloadButton) {
            this.owner.reloadButtonActionPerformed(actionEvent);
        }
    }
}
