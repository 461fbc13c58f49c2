package melmerix;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

//-----------------------------------------------------------
//    FocusHandler.java
//
//    Selects all text of a poll field when it gains the focus.
//-----------------------------------------------------------

final class FocusHandler extends FocusAdapter {

    private PollPanel owner;

    FocusHandler(PollPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void focusGained(FocusEvent e) {
        ((JTextComponent) e.getSource()).selectAll();
    }
}
