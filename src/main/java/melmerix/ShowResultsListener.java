/*
 * On a click, hides the owner's show-results button, writes the poll results with their values
 * into a new buffer of 2 + 6 * (4 + 3 * 255) = 4616 bytes, and hands the buffer and results to the
 * main window.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;

final class ShowResultsListener implements ActionListener
{
    private PollResultsPanel owner;
    ShowResultsListener(PollResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        owner.showResultsButton.setVisible(false);
        ByteBuffer packet = ByteBuffer.allocate(2 + 6 * (4 + 3 * 255));
        owner.results.write(packet, true);
        melmeRix.instance.mainWindow.onPollUpdate(packet, owner.results);
    }
}
