package melmerix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A press starts a drag in the mode under the pointer and hides the instructions; a double click
 * inside the selection accepts it.
 */
final class ScreenSelectorMouseListener extends MouseAdapter
{
    private ScreenSelector owner;

    ScreenSelectorMouseListener(final ScreenSelector owner) {
        super();
        this.owner = owner;
    }

    public final void mousePressed(final MouseEvent mouseEvent) {
        final ScreenSelector selector = this.owner;
        selector.updateCursor(mouseEvent);
        selector.dragStart.setLocation(selector.mouseLocation);
        selector.grabOffsetX = selector.mouseLocation.x - selector.selection.x;
        selector.grabOffsetY = selector.mouseLocation.y - selector.selection.y;
        selector.dragging = true;
        selector.showIcon = false;
        selector.repaint();
    }

    public final void mouseReleased(final MouseEvent mouseEvent) {
        this.owner.dragging = false;
        this.owner.repaint();
    }

    public final void mouseClicked(final MouseEvent mouseEvent) {
        if (2 == mouseEvent.getClickCount() && this.owner.selection.contains(this.owner.mouseLocation)) {
            this.owner.ready = true;
            this.owner.dispose();
        }
    }
}
