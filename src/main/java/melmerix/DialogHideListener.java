package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the poll dialog without disposing it.
 */
final class DialogHideListener implements ActionListener {
	private PollDialog dialog;

	DialogHideListener(PollDialog dlgPoll) {
		this.dialog = dlgPoll;
	}

	@Override
	/*
	 * Hides the dialog.
	 */
	public final void actionPerformed(ActionEvent e) {
		// hide the dialog
		dialog.setVisible(false);
	}
}
