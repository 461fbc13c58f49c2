/*
 * Listens for size changes of a poll results panel: it redraws the panel's bars, then returns
 * keyboard focus to the show-results button when that button exists. Show events are ignored.
 */
package melmerix;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeHandler extends ComponentAdapter
{
    private PollResultsPanel owner;

    ResizeHandler(PollResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void componentResized(ComponentEvent event) {
        this.owner.refreshBars();
        if (this.owner.showResultsButton != null)
            this.owner.showResultsButton.requestFocusInWindow();
    }

    @Override
    public final void componentShown(ComponentEvent event)
    {
    }
}
