package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class OpenListener
  implements ActionListener
{
  final WindowSnapshotDialog owner;

  OpenListener(WindowSnapshotDialog owner)
  {
    this.owner = owner;
  }

  /**
   * Defers the work to a later pass of the event queue instead of running it inside the click.
   */
  public final void actionPerformed(ActionEvent event)
  {
    SwingUtilities.invokeLater(new RunTask(this));
  }
}
