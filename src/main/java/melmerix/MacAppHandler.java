package melmerix;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Answers the Mac application menu's About and Quit events.
 */
final class MacAppHandler extends ApplicationAdapter {

	MacAppHandler(MacApplication owner) {
		// no-op
	}

	@Override
	/*
	 * Handles the Mac "About" menu item.
	 */
	public final void handleAbout(ApplicationEvent event) {
		// mark the event handled and show the about box
		event.setHandled(true);
		// Marking About handled stops the default box; the main window shows its own.
		melmeRix.app.mainWindow.showAbout();
	}

	@Override
	/*
	 * Handles the Mac "Quit" event.
	 */
	public final void handleQuit(ApplicationEvent event) {
		// mark the event handled and let the main window handle it
		event.setHandled(true);
		// Quit is handed to the main window's disconnect.
		melmeRix.app.mainWindow.disconnect();
	}
}
