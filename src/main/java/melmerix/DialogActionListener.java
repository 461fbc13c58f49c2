/*
 * Handles the connecting dialog's two buttons. Cancel only hides the dialog. Retry sets the
 * dialog's cancelled flag and then hides it, so code reading the flag afterwards can tell which
 * button closed it.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogActionListener
  implements ActionListener
{
  private ConnectingDialog owner;

  private DialogActionListener(ConnectingDialog owner, byte marker)
  {
    this.owner = owner;
  }

  public final void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == this.owner.cancelButton) {
      this.owner.setVisible(false);
    }
    else if (event.getSource() == this.owner.retryButton) {
      this.owner.cancelled = true;
      this.owner.setVisible(false);
    }
  }

  DialogActionListener(ConnectingDialog owner)
  {
    this(owner, (byte)0);
  }
}
