package melmerix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Enter accepts the selection and Esc cancels it; both close the selector.
 */
final class ScreenSelectorKeyListener extends KeyAdapter
{
    private ScreenSelector owner;

    ScreenSelectorKeyListener(final ScreenSelector owner) {
        super();
        this.owner = owner;
    }

    public final void keyPressed(final KeyEvent keyEvent) {
        if (KeyEvent.VK_ENTER == keyEvent.getKeyCode() || KeyEvent.VK_ESCAPE == keyEvent.getKeyCode()) {
            this.owner.ready = KeyEvent.VK_ENTER == keyEvent.getKeyCode();
            this.owner.dispose();
        }
    }
}
