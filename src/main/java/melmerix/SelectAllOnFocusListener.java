package melmerix;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Selects the whole URL on each focus gain, so typing replaces the address.
 */
final class SelectAllOnFocusListener extends FocusAdapter {
	private PresentationPanel controller;
	
	SelectAllOnFocusListener(PresentationPanel controller) {
		this.controller = controller;
	}

	@Override
	/*
	 * Handles the focusGained event to select the URL field text.
	 */
	public final void focusGained(FocusEvent event) {
		// select the complete URL
		controller.urlField.selectAll();
	}

}
