package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	final class BackdropTimerListener implements ActionListener
	{
	private TextEditorDialog	owner;

	BackdropTimerListener(TextEditorDialog owner)
		{ super(); this.owner = owner; }

	public void actionPerformed(ActionEvent evt)
		{ owner.captureBackground(); }
	}
