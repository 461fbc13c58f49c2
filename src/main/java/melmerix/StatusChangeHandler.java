package melmerix;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.web.WebEvent;

import javax.swing.SwingUtilities;

final class StatusChangeHandler implements EventHandler
	{
	private WebViewStarter		owner;

	StatusChangeHandler(WebViewStarter owner)
		{ this.owner = owner; }

	@Override
	public void handle(Event arg0)
		{
		WebEvent	we = (WebEvent)arg0;

		owner.owner.statusText = (String)we.getData();
		if (owner.owner.listener != null)
			SwingUtilities.invokeLater(owner.owner.statusTask);
		}
	}
