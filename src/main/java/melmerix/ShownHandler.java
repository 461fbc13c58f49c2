/*
 * Each time the component it is registered on is shown, calls the wait dialog's resize, so sizing
 * happens at display time.
 */
package melmerix;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ShownHandler extends ComponentAdapter
{
    private WaitDialog owner;
    
    ShownHandler(final WaitDialog owner) {
        super();
        this.owner = owner;
    }
    
    public final void componentShown(final ComponentEvent componentEvent) {
        this.owner.resize();
    }
}
