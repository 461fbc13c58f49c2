package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * ComponentActionListener adapts the UploadDialog
 * for events and listens for the cancel button and for
 * the dialog being shown.  
 * 
 */

final class ComponentActionListener implements ActionListener, ComponentListener
    {

    ComponentActionListener (final UploadDialog dialog)
        {
        // The byte argument is ignored.
        this (dialog, (byte) 0);
        }

    private ComponentActionListener (final UploadDialog dialog, @SuppressWarnings (value={"unused"}) final byte b)
        {
        super();
        this.owner = dialog;
        }

    /**
     * Dispatches presses of the Cancel button to the dialog.
     */

    public final void actionPerformed (final ActionEvent action)
        {
        // Only the Cancel button is handled; actions from other sources are ignored.
        if (action.getSource() == this.owner.cancelButton) 
            {
            UploadDialog.onCancel (owner, action);
            }
        }

    /**
     * Ignored.
     */

    public final void componentHidden (@SuppressWarnings (value={"unused"}) final ComponentEvent e)
        {
        }

    /**
     * Ignored.
     */

    public final void componentMoved (@SuppressWarnings (value={"unused"}) final ComponentEvent e)
        {
        }

    /**
     * Ignored.
     */

    public final void componentResized (@SuppressWarnings (value = { "unused" }) final ComponentEvent e)
        {
        }

    /**
     * Dispatches the event to the dialog when the dialog itself is shown.
     */

    public final void componentShown (final ComponentEvent e)
        {
        // Only showing the dialog itself counts, not any of its child components.
        if (e.getSource() == this.owner)
            {
            UploadDialog.onShown (this.owner, e);
            }
        }

    private UploadDialog owner;
    
    }
