package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClosePollListener implements ActionListener
	{
	private PollResultsPanel	owner;

	ClosePollListener(PollResultsPanel owner)
		{
		this.owner = owner;
		}

	public void actionPerformed(ActionEvent arg0)
		{ melmeRix.instance.mainWindow.onPollUpdate(null, owner.results); }
	}
