/*
 * Handles the poll OK button: hides it, disables every answer button, puts a bold tag after the
 * chosen answer's "<html>" and sends that answer's index to the main window.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChoiceSubmitListener implements ActionListener
{
    private PollAnswersPanel panel;

    ChoiceSubmitListener(PollAnswersPanel panel)
    {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent evt)
    {
        this.panel.okButton.setVisible(false);

        int i;
        int selected = 0;
        // Buttons are indexed 1 to count; with none selected, selected stays 0 and 0 is sent.
        for (i = 1; i <= panel.count; i++)
        {
            if (panel.answerButtons[i].isSelected())
            {
                selected = i;
                panel.answerButtons[i].setText(panel.answerButtons[i].getText().replaceFirst("<html>", "<html><b>"));
            }
            panel.answerButtons[i].setEnabled(false);
        }
        melmeRix.instance.mainWindow.sendPollAnswer(selected);
    }
}
