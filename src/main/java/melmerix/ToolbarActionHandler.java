package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes button and combo events to the owning panel's handlers by comparing the event source by
 * identity. The first match wins, and events from any other source are ignored.
 */
final class ToolbarActionHandler implements ActionListener
{
    /**
     * All routing reads the owner's component fields, so those components must be assigned before
     * this listener receives events.
     */
    private PresentationPanel owner;
    
    ToolbarActionHandler(final PresentationPanel presentationPanel) {
        super();
        this.owner = presentationPanel;
    }
    
    public final void actionPerformed(final ActionEvent actionEvent) {
        if (actionEvent.getSource() == this.owner.backButton) {
            PresentationPanel.access$200(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.forwardButton) {
            PresentationPanel.access$400(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.whiteboardButton) {
            PresentationPanel.access$1400(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.presentationsButton) {
            PresentationPanel.access$1600(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.cachedButton) {
            PresentationPanel.access$1800(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.previousButton) {
            PresentationPanel.access$2000(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.jumpButton) {
            PresentationPanel.access$2200(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.nextButton) {
            PresentationPanel.access$2400(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.urlCombo) {
            PresentationPanel.access$2600(this.owner, actionEvent);
        }
        else if (actionEvent.getSource() == this.owner.reloadButton) {
            PresentationPanel.access$2800(this.owner, actionEvent);
        }
    }
}
