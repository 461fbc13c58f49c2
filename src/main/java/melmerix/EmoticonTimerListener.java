package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs shortly after typing or an emoticon pick and turns the emoticon tags in the input pane
 * into their icons.
 */
final class EmoticonTimerListener implements ActionListener {

    private ConversationPanel panel;

    EmoticonTimerListener(ConversationPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ConversationPanel.replaceEmoticons(panel.emoticonSet, panel.textPane, 0, panel.document.getLength());
    }
}
