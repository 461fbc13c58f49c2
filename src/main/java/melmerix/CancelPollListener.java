package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-----------------------------------------------------------
//    CancelPollListener.java
//
//    Cancel: closes the poll dialog without beginning a poll.
//-----------------------------------------------------------

final class CancelPollListener implements ActionListener {

    private PollPanel owner;

    CancelPollListener(PollPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.owner.onDone();
    }
}
