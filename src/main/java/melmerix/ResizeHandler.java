package melmerix;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeHandler extends ComponentAdapter
{
    private PollResultsPanel owner;

    ResizeHandler(PollResultsPanel paramPollResultsPanel) {
        this.owner = paramPollResultsPanel;
    }

    @Override
    public final void componentResized(ComponentEvent paramComponentEvent) {
        // Bars are recomputed on every resize. Focus then returns to the show-results button only
        // when that button exists.
        this.owner.refreshBars();
        if (this.owner.showResultsButton != null)
            this.owner.showResultsButton.requestFocusInWindow();
    }

    @Override
    public final void componentShown(ComponentEvent paramComponentEvent)
    {
    }
}
