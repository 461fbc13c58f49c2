/*
 * Handles a timer tick by queueing a CaptureTask, built around this listener, to run later on the
 * Swing event thread.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class CaptureTimerListener
  implements ActionListener
{
  final WindowSnapshotDialog owner;

  CaptureTimerListener(WindowSnapshotDialog owner)
  {
    this.owner = owner;
  }

  public final void actionPerformed(ActionEvent event)
  {
    SwingUtilities.invokeLater(new CaptureTask(this));
  }
}
