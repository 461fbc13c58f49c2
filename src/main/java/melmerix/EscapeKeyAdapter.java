package melmerix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Escape closes the emoticon dialog.
 */
final class EscapeKeyAdapter extends KeyAdapter {

    private EmoticonDialog dialog;

    EscapeKeyAdapter(EmoticonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void keyPressed(KeyEvent event) {
        if (KeyEvent.VK_ESCAPE == event.getKeyCode()) {
            dialog.dismiss();
        }
    }
}
