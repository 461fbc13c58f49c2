package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideWindowListener implements ActionListener
	{
	private	LoginDialog			window;

	HideWindowListener(LoginDialog window)
		{ this.window = window; }

	public void actionPerformed(ActionEvent e)
		{ window.setVisible(false); }
	}
