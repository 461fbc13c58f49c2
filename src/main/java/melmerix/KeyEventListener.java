/*
 * Casts every dispatched AWT event to KeyEvent and hands it to MainFrame.handleKeyEvent, so it may
 * only be registered for key events.
 */
package melmerix;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

final class KeyEventListener implements AWTEventListener {
	private MainFrame	frame;

	KeyEventListener(MainFrame frame) {
		this.frame = frame;
	}

	public final void eventDispatched(AWTEvent e) {
		frame.handleKeyEvent((KeyEvent) e);
	}
}
