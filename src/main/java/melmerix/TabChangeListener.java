package melmerix;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This handler will intercept changes in a selected tab
 * in the tabbed pane for chat/conversation instances.
 * 
 */

final class TabChangeListener implements ChangeListener
    {

    TabChangeListener (final TabsPanel panel)
	{
	this.owner = panel;
	}

    @Override
    public final void stateChanged (final ChangeEvent e)
	{

        TabsPanel panel;
        
	// Only events from the tab pane count. selectedIndex changes only when the selection actually
	// differs, so repeated events for the same tab do nothing.
	if (e.getSource() == this.owner.tabs)
	    {
	    panel = this.owner;
	    final int selected = panel.tabs.getSelectedIndex();
	    if (panel.selectedIndex != selected) 
		{
		panel.selectedIndex = selected;
		panel.tabs.getSelectedComponent();
		}
	    }
	}

    private TabsPanel owner;
    
    }
