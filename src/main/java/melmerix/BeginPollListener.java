package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-----------------------------------------------------------
//    BeginPollListener.java
//
//    Begin Poll: saves the poll as entered, then hands the saved poll to the dialog.
//-----------------------------------------------------------

final class BeginPollListener implements ActionListener {

    private PollPanel owner;

    BeginPollListener(PollPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.savePoll();
        owner.owner.onItem((NameList) owner.pollList.getSelectedItem());
    }
}
