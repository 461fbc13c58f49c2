/*
 * On every action event it calls onAudioReady on the MainFrame given at construction; the event
 * itself is not read.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConnectAction implements ActionListener {
	private MainFrame	target;

	ConnectAction(MainFrame target) {
		this.target = target;
	}

	public final void actionPerformed(ActionEvent e) {
		target.onAudioReady();
	}
}
