package melmerix;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * An adapter for the <code>FocusListener</code> of the wait dialog window.
 * 
 */

final class FocusGainedAdapter extends FocusAdapter
    {

    FocusGainedAdapter (final WaitDialog waitDialog)
	{
	super();
	this.owner = waitDialog;
	}

    /**
     * A focus gain triggers no action. Other focus events fall through to the empty methods of
     * FocusAdapter.
     */
    @Override
    public final void focusGained (@SuppressWarnings (value={"unused"}) final FocusEvent event)
	{
	}
    
    private WaitDialog owner;
    }
