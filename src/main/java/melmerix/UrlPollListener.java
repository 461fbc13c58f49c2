package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Every action on the attached component refreshes the controller's URL.
 */
final class UrlPollListener implements ActionListener {

	private PresentationPanel controller;

	UrlPollListener(PresentationPanel controller) {
		this.controller = controller;
	}

	@Override
	/*
	 * Asks the controller to refresh the URL.
	 */
	public final void actionPerformed(ActionEvent event) {
		controller.refreshUrl();
	}
}
