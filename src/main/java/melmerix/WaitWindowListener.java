package melmerix;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hides the video window when its close box is clicked; an AWT dialog does not hide by itself.
 */
final class WaitWindowListener extends WindowAdapter
{
    private WaitDialog owner;

    WaitWindowListener(final WaitDialog owner) {
        super();
        this.owner = owner;
    }

    public final void windowClosing(final WindowEvent windowEvent) {
        this.owner.setVisible(false);
    }
}
