package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	final class RefreshActionListener implements ActionListener
	{
	private TextEditorDialog	owner;

	RefreshActionListener(TextEditorDialog owner)
		{ super(); this.owner = owner; }

	public void actionPerformed(ActionEvent evt)
		{ owner.captureBackground(); }
	}
