/*
 * Two-tick stall check for a timer: a tick that finds stalled false only sets it, and a tick that
 * finds it still true calls stopPlayback.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StallTimerListener implements ActionListener
{
    private WaitDialog owner;
    
    StallTimerListener(final WaitDialog owner) {
        super();
        this.owner = owner;
    }
    
    public final void actionPerformed(final ActionEvent actionEvent) {
        // Clearing stalled between ticks restarts the count.
        if (this.owner.stalled) {
            this.owner.stopPlayback();
        }
        else {
            this.owner.stalled = true;
        }
    }
}
