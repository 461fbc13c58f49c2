package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Submits the poll choice once: OK is hidden and all answer buttons are disabled, so the answer
 * cannot be changed afterwards.
 */
final class ChoiceSubmitListener implements ActionListener
{
    private PollAnswersPanel panel;

    ChoiceSubmitListener(PollAnswersPanel panel)
    {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent evt)
    {
        PollAnswersPanel current;
        (current = this.panel).okButton.setVisible(false);

        int i;
        PollAnswersPanel answers;
        int selected = 0;
        // Answer buttons are indexed from 1 to count. selected stays 0 when no button is chosen,
        // and 0 is sent.
        for (i = 1; i <= (answers = current).count; i++)
        {
            if (answers.answerButtons[i].isSelected())
            {
                selected = i;
                answers.answerButtons[i].setText(answers.answerButtons[i].getText().replaceFirst("<html>", "<html><b>"));
            }
            answers.answerButtons[i].setEnabled(false);
        }
        MainFrame mainFrame;
        (mainFrame = melmeRix.instance.mainWindow).sendPollAnswer(selected);
    }
}
