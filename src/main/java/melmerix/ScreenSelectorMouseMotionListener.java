package melmerix;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Moving picks the hover mode and cursor; dragging resizes or moves the selection.
 */
final class ScreenSelectorMouseMotionListener extends MouseMotionAdapter
{
    private ScreenSelector owner;

    ScreenSelectorMouseMotionListener(final ScreenSelector owner) {
        super();
        this.owner = owner;
    }

    public final void mouseMoved(final MouseEvent mouseEvent) {
        this.owner.updateCursor(mouseEvent);
    }

    public final void mouseDragged(final MouseEvent mouseEvent) {
        this.owner.updateCursor(mouseEvent);
    }
}
