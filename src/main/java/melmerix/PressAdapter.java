package melmerix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A press picks the emoticon under the mouse, or closes the dialog outside the grid.
 */
final class PressAdapter extends MouseAdapter {

    private EmoticonDialog dialog;

    PressAdapter(EmoticonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        // The hover is updated first, so a press without a previous move still hits its cell.
        EmoticonDialog.updateHover(dialog, event);
        EmoticonDialog.selectCell(dialog, event);
    }
}
