package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * The clicked item's text must be a decimal integer; anything else makes parseInt throw
 * NumberFormatException.
 */
final class MenuNumberListener implements ActionListener {

	private PresentationPanel controller;

	MenuNumberListener(PresentationPanel controller) {
		this.controller = controller;
	}

	@Override
	/*
	 * Handles clicks on numbered menu items.
	 */
	public final void actionPerformed(ActionEvent event) {
		// blindly update the slide number
		JMenuItem actuator = (JMenuItem) event.getSource();
		controller.showSlide(Integer.parseInt(actuator.getText()));
	}
}
