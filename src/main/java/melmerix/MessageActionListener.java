package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MessageActionListener implements ActionListener
	{
	private PollResultsPanel	owner;

	MessageActionListener(PollResultsPanel owner)
		{
		this.owner = owner;
		}

	public void actionPerformed(ActionEvent arg0)
		{ melmeRix.instance.mainWindow.onPollUpdate(null, owner.results); }
	}
