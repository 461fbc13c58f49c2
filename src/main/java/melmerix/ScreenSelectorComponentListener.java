package melmerix;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Brings the selector to the front with the focus when it is shown, so its keys arrive.
 */
final class ScreenSelectorComponentListener extends ComponentAdapter
{
    private ScreenSelector owner;

    ScreenSelectorComponentListener(final ScreenSelector owner) {
        super();
        this.owner = owner;
    }

    public final void componentShown(final ComponentEvent componentEvent) {
        this.owner.toFront();
        this.owner.requestFocus();
    }
}
