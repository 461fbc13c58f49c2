package melmerix;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.border.SoftBevelBorder;

/**
 * Shows the poll component in a scroll pane if there is one, otherwise the tabs card.
 */
@SuppressWarnings("serial")
final class TabSwitchTask implements Runnable {

	private TabsPanel host;

	TabSwitchTask(TabsPanel host) {
		this.host = host;
	}

	@Override
	public final void run() {
		// without a poll component, show the tabs
		if (host.pollComponent == null) {
			host.cards.show(host, "tabs");
		}
		else {
			// wrap the component in a scroll pane
			JScrollPane tableHost = new JScrollPane(host.pollComponent);
			tableHost.setOpaque(true);
			tableHost.setBackground(Color.DARK_GRAY);
			tableHost.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
			// Each run with a poll component adds a new scroll pane under "scr".
			host.add(tableHost, "scr");

			// show the panel
			host.cards.show(host, "scr");
		}

		// refresh the layout
		host.validate();
		// validate lays out the newly added child before the repaint.
		host.repaint();
	}
}
