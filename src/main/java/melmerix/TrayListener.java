package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * The tray icon. A single click unmutes the output if it is muted, otherwise it toggles the talk
 * latch once latchTimer runs out; a double click (the icon's action) cancels that and stops our
 * screencast. The popup trigger shows the tray menu.
 */
final class TrayListener implements ActionListener, MouseListener {
    private MainFrame frame;

    TrayListener(MainFrame frame) {
        this.frame = frame;
    }

    public final void actionPerformed(ActionEvent e) {
        frame.latchTimer.stop();
        if (frame.screencasting) {
            frame.stopScreencast(true, true);
        }
    }

    public final void mouseClicked(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1) {
            return;
        }
        if (frame.audioOutMuted && !frame.screencasting) {
            frame.setAudioOutMuted(false);
        } else {
            frame.latchTimer.restart();
        }
    }

    public final void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            frame.showTrayPopup();
        }
    }

    public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            frame.showTrayPopup();
        }
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }
}
