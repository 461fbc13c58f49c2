package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Esc on the connecting dialog: hides it like the Cancel button, leaving cancelled unset.
 */
final class CancelActionListener implements ActionListener
	{
	private	ConnectingDialog	dialog;

	CancelActionListener(ConnectingDialog dialog)
		{ this.dialog = dialog; }

	public void actionPerformed(ActionEvent e)
		{ dialog.setVisible(false); }
	}
