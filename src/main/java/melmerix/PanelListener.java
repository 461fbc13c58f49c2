package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Single listener for the controls of a VoicePanel. Button, slider, list and mouse events go to
 * the main frame; a resize of the list's scroll pane refits the list's rows to its height.
 */
final class PanelListener implements ActionListener, ChangeListener, ListSelectionListener, MouseListener, ComponentListener {

    private VoicePanel owner;

    PanelListener(VoicePanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == owner.talkButton) {
            owner.frame.setLatched(owner.talkButton.isSelected());
        } else if (event.getSource() == owner.muteButton) {
            owner.frame.setAudioOutMuted(owner.muteButton.isSelected());
        }
    }

    /**
     * A slider value equal to the stored level was set from the native level and is not sent back.
     */
    @Override
    public final void stateChanged(ChangeEvent event) {
        if (event.getSource() == owner.micSlider) {
            int value = owner.micSlider.getValue();
            if (value != owner.micLevel) {
                owner.micLevel = value;
                owner.frame.setInputGainLevel(value);
            }
        } else if (event.getSource() == owner.speakerSlider) {
            int value = owner.speakerSlider.getValue();
            if (value != owner.speakerLevel) {
                owner.speakerLevel = value;
                owner.frame.setOutputGainLevel(value);
            }
        }
    }

    @Override
    public final void valueChanged(ListSelectionEvent event) {
        owner.frame.onSelectionChanged();
    }

    /**
     * A double click on a participant opens a private conversation with them.
     */
    @Override
    public final void mouseClicked(MouseEvent event) {
        if (2 == event.getClickCount() && SwingUtilities.isLeftMouseButton(event) && owner.selectCellAt(event)) {
            owner.frame.requestPrivateTalk((Participant) owner.itemList.getSelectedValue());
        }
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        showPopup(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        showPopup(event);
    }

    @Override
    public final void mouseEntered(MouseEvent event) {
    }

    @Override
    public final void mouseExited(MouseEvent event) {
    }

    /**
     * Platforms differ in whether press or release is the popup trigger, so both come here.
     */
    private void showPopup(MouseEvent event) {
        if (event.isPopupTrigger() && owner.selectCellAt(event)) {
            owner.frame.setPopupUser((Participant) owner.itemList.getSelectedValue());
            owner.showPopupAt(event);
        }
    }

    /**
     * The list wraps vertically, so it gets as many rows as fit in the visible height.
     */
    @Override
    public final void componentResized(ComponentEvent event) {
        if (event.getSource() == owner.listScroll) {
            owner.itemList.setVisibleRowCount(owner.listScroll.getViewport().getHeight() / owner.itemList.getFixedCellHeight());
        }
    }

    @Override
    public final void componentMoved(ComponentEvent event) {
    }

    @Override
    public final void componentShown(ComponentEvent event) {
    }

    @Override
    public final void componentHidden(ComponentEvent event) {
    }
}
