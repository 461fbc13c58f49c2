/*
 * Listens on the login dialog for button clicks, window closing and caret moves in the user name
 * field, and calls back into the dialog for each. OK goes through acceptAndClose, while Cancel and
 * the window's close control only hide the dialog.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

final class DialogEventHandler implements ActionListener, WindowListener, CaretListener
{
    private LoginDialog owner;
    
    private DialogEventHandler(final LoginDialog owner, final byte b) {
        super();
        this.owner = owner;
    }
    
    /**
     * Events from sources other than the two buttons are ignored.
     */
    public final void actionPerformed(final ActionEvent actionEvent) {
        if (actionEvent.getSource() == this.owner.okButton) {
            this.owner.acceptAndClose();
        }
        else if (actionEvent.getSource() == this.owner.cancelButton) {
            this.owner.setVisible(false);
        }
    }
    
    public final void windowActivated(final WindowEvent windowEvent) {
    }
    
    public final void windowClosed(final WindowEvent windowEvent) {
        windowEvent.getSource();
    }
    
    /**
     * Hiding instead of disposing keeps the dialog available to show again; only the closing of
     * the owner dialog itself is handled.
     */
    public final void windowClosing(final WindowEvent windowEvent) {
        if (windowEvent.getSource() == this.owner) {
            this.owner.setVisible(false);
        }
    }
    
    public final void windowDeactivated(final WindowEvent windowEvent) {
    }
    
    public final void windowDeiconified(final WindowEvent windowEvent) {
    }
    
    public final void windowIconified(final WindowEvent windowEvent) {
    }
    
    public final void windowOpened(final WindowEvent windowEvent) {
    }
    
    /**
     * Caret updates fire on every insertion, deletion and caret move, so the OK button's state is
     * recomputed as the name is typed.
     */
    public final void caretUpdate(final CaretEvent caretEvent) {
        if (caretEvent.getSource() == this.owner.userNameField) {
            this.owner.updateOkButton();
        }
    }
    
    DialogEventHandler(final LoginDialog loginDialog) {
        this(loginDialog, (byte) 0);
    }
}
