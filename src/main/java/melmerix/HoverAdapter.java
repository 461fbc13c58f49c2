package melmerix;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Moves the emoticon highlight with the mouse.
 */
final class HoverAdapter extends MouseMotionAdapter {

    private EmoticonDialog dialog;

    HoverAdapter(EmoticonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void mouseMoved(MouseEvent event) {
        EmoticonDialog.updateHover(dialog, event);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
        EmoticonDialog.updateHover(dialog, event);
    }
}
