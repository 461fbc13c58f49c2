package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-----------------------------------------------------------
//    PollSelectListener.java
//
//    Shows the poll picked from the recent polls list; "New Poll" clears the fields.
//-----------------------------------------------------------

final class PollSelectListener implements ActionListener {

    private PollPanel owner;

    PollSelectListener(PollPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.showPoll((NameList) owner.pollList.getSelectedItem());
    }
}
