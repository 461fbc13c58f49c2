/*
 * On every action event it calls onPingTick on the MainFrame given at construction; the event is
 * not read.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UpdateAction implements ActionListener {
	private MainFrame	target;

	UpdateAction(MainFrame target) {
		this.target = target;
	}

	public final void actionPerformed(ActionEvent e) {
		target.onPingTick();
	}
}
