package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer handler that tells the chat panel to stop blinking.
 * 
 */

final class BlinkStopListener implements ActionListener
    {

    BlinkStopListener (final ChatPanel panel)
        {
        this.target = panel;
        }

    /**
     * Every timer event stops the blinking, whatever its source.
     */
    public final void actionPerformed (@SuppressWarnings (value={"unused"}) final ActionEvent e)
        {
        target.stopBlink();
        }

    /**
     * Internal reference to the ChatPanel passed by the constructor.
     */
    
    private ChatPanel target;
    
    }
