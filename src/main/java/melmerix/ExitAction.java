/*
 * Ignores the event's contents, so every source behaves the same; the MainFrame target is fixed at
 * construction.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that forwards each event to MainFrame.toggleScreencastBlink.
 */
final class ExitAction implements ActionListener {
	private MainFrame	target;

	ExitAction(MainFrame target) {
		this.target = target;
	}

	public final void actionPerformed(ActionEvent e) {
		target.toggleScreencastBlink();
	}
}
