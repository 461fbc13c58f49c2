/*
 * On every action event it calls updatePressHold on the MainFrame given at construction, ignoring
 * the event itself.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenAction implements ActionListener {
	private MainFrame	target;

	OpenAction(MainFrame target) {
		this.target = target;
	}

	public final void actionPerformed(ActionEvent e) {
		target.updatePressHold();
	}
}
