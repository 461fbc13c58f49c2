package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-----------------------------------------------------------
//    SavePollListener.java
//
//    Save Poll: stores the poll in the recent polls.
//-----------------------------------------------------------

final class SavePollListener implements ActionListener {

    private PollPanel owner;

    SavePollListener(PollPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.savePoll();
    }
}
