package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Single listener for all controls of a ConversationPanel; each callback compares the event source
 * by identity against the owner's fields and forwards to the matching handler, so events from any
 * other component are ignored.
 */
final class ControlEventRouter implements ActionListener, ComponentListener, FocusListener, KeyListener, MouseListener {

    private ConversationPanel owner;

    ControlEventRouter(ConversationPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        // Sources are matched with ==, so a menu item must be the very instance stored in the
        // owner's field; a replacement item stays silent until that field points to it.
        if (source == owner.clearItem) {
            owner.onClear(event);
        } else if (source == owner.closeItem) {
            owner.onClose(event);
        } else if (source == owner.saveItem) {
            owner.onSave(event);
        } else if (source == owner.cutItem) {
            owner.onCut(event);
        } else if (source == owner.copyItem) {
            owner.onCopy(event);
        } else if (source == owner.pasteItem) {
            owner.onPaste(event);
        } else if (source == owner.selectAllItem) {
            owner.onSelectAll(event);
        } else if (source == owner.rtlItem) {
            owner.onRtlToggle(event);
        } else if (source == owner.size10Item) {
            owner.onSize10(event);
        } else if (source == owner.size12Item) {
            owner.onSize12(event);
        } else if (source == owner.size14Item) {
            owner.onSize14(event);
        } else if (source == owner.size16Item) {
            owner.onSize16(event);
        } else if (source == owner.size18Item) {
            owner.onSize18(event);
        }
    }

    /**
     * Component shown, hidden and moved events, key releases and mouse clicks, enters and exits
     * are received but do nothing.
     */
    public final void componentHidden(ComponentEvent event) {
    }

    public final void componentMoved(ComponentEvent event) {
    }

    public final void componentResized(ComponentEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        // Only resizes of the owner's scroll pane are forwarded, even if this listener is
        // registered elsewhere too.
        if (source == owner.scrollPane) {
            owner.handleResize(event);
        }
    }

    public final void componentShown(ComponentEvent event) {
    }

    public final void focusGained(FocusEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        // Focus, key and mouse events count only when they come from the owner's text pane.
        if (source == owner.textPane) {
            owner.handleFocusGained(event);
        }
    }

    public final void focusLost(FocusEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            owner.handleFocusLost(event);
        }
    }

    public final void keyPressed(KeyEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            owner.handleKeyPress(event);
        }
    }

    public final void keyReleased(KeyEvent event) {
    }

    public final void keyTyped(KeyEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            owner.handleKeyTyped(event);
        }
    }

    public final void mouseClicked(MouseEvent event) {
    }

    public final void mouseEntered(MouseEvent event) {
    }

    public final void mouseExited(MouseEvent event) {
    }

    public final void mousePressed(MouseEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            owner.handleMousePress(event);
        }
    }

    public final void mouseReleased(MouseEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            owner.handleMouseRelease(event);
        }
    }
}
