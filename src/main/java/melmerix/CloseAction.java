package melmerix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Hides the dialog on Esc; hiding fires its componentHidden listeners, and nothing is disposed.
 */
@SuppressWarnings("serial")
final class CloseAction extends AbstractAction {
	private JDialog dialog;

	CloseAction(String name, JDialog dialog) {
		super(name);
		this.dialog = dialog;
	}

	@Override
	/*
	 * hides on Esc key
	 */
	public final void actionPerformed(ActionEvent e) {
		// tell the dialog to exit
		dialog.setVisible(false);
	}
}
