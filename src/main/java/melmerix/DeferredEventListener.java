/*
 * Turns any action event into a PanelRefreshTask queued with SwingUtilities.invokeLater, so the
 * refresh runs later on the event dispatch thread; the task receives this listener and reaches the
 * frame through its package-visible field.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class DeferredEventListener implements ActionListener
{
    final MainFrame frame;
    
    DeferredEventListener(final MainFrame frame) {
        super();
        this.frame = frame;
    }
    
    public final void actionPerformed(final ActionEvent actionEvent) {
        SwingUtilities.invokeLater(new PanelRefreshTask(this));
    }
}
