/*
 * Enables the given poll panel's OK button each time the action it listens to fires; this class
 * never disables it again.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class PanelEnableListener implements ActionListener
{
    private PollAnswersPanel panel;

    public PanelEnableListener(PollAnswersPanel panel)
    {
        this.panel = panel;
    }

    // Enables the OK button
    public final void actionPerformed(ActionEvent ev)
    {
        this.panel.okButton.setEnabled(true);
    }
}
