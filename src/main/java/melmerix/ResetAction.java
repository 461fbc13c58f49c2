/*
 * On every action event it calls refreshMicLevels on the MainFrame given at construction; the
 * event is not read.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetAction implements ActionListener {
	private MainFrame	target;

	ResetAction(MainFrame target) {
		this.target = target;
	}

	public final void actionPerformed(ActionEvent e) {
		target.refreshMicLevels();
	}
}
