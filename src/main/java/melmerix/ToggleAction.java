/*
 * Each action event reads the MainFrame's latched field and passes its negation to setLatched,
 * flipping the flag.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleAction implements ActionListener {
	private MainFrame	target;

	ToggleAction(MainFrame target) {
		this.target = target;
	}

	public final void actionPerformed(ActionEvent e) {
		target.setLatched(!target.latched);
	}
}
