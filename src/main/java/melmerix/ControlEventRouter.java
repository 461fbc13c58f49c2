/*
 * Routes AWT events from a ConversationPanel's widgets to that panel's static handlers. One
 * instance is registered as several listener types; each callback compares the event source by
 * identity with a component field of the owner and calls the matching handler with the owner and
 * the event. Menu item actions, scroll-pane resizes, and text-pane focus, key and mouse press or
 * release events are forwarded. Events from any other source, and the listener methods with empty
 * bodies, are ignored.
 */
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
 * Because it implements five listener interfaces, one object can serve every widget of a panel,
 * and that single instance holds the only reference to the owner.
 */
final class ControlEventRouter implements ActionListener, ComponentListener, FocusListener, KeyListener, MouseListener {

    /**
     * Panel whose component fields are compared against event sources; it is also the first
     * argument of every handler call.
     */
    private ConversationPanel owner;

    ControlEventRouter(ConversationPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        // The sources are compared by identity against the owner's menu item fields, and the first
        // match wins. A source that matches none of them does nothing, so any new menu item needs
        // its own branch in this chain.
        if (source == owner.clearItem) {
            ConversationPanel.onClear(owner, event);
        } else if (source == owner.closeItem) {
            ConversationPanel.onClose(owner, event);
        } else if (source == owner.saveItem) {
            ConversationPanel.onSave(owner, event);
        } else if (source == owner.cutItem) {
            ConversationPanel.onCut(owner, event);
        } else if (source == owner.copyItem) {
            ConversationPanel.onCopy(owner, event);
        } else if (source == owner.pasteItem) {
            ConversationPanel.onPaste(owner, event);
        } else if (source == owner.selectAllItem) {
            ConversationPanel.onSelectAll(owner, event);
        } else if (source == owner.rtlItem) {
            ConversationPanel.onRightToLeft(owner, event);
        } else if (source == owner.size10Item) {
            ConversationPanel.onSize10(owner, event);
        } else if (source == owner.size12Item) {
            ConversationPanel.onSize12(owner, event);
        } else if (source == owner.size14Item) {
            ConversationPanel.onSize14(owner, event);
        } else if (source == owner.size16Item) {
            ConversationPanel.onSize16(owner, event);
        } else if (source == owner.size18Item) {
            ConversationPanel.onSize18(owner, event);
        }
    }

    /**
     * Component shown, hidden and moved events, typed keys and mouse clicks, enters and exits
     * are received but do nothing.
     */
    public final void componentHidden(ComponentEvent event) {
    }

    public final void componentMoved(ComponentEvent event) {
    }

    /**
     * Only resizes of the scroll pane reach the panel; resize events from other components are
     * dropped.
     */
    public final void componentResized(ComponentEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.scrollPane) {
            ConversationPanel.onResized(owner, event);
        }
    }

    public final void componentShown(ComponentEvent event) {
    }

    /**
     * Focus gain and loss are forwarded only when the source is the text pane.
     */
    public final void focusGained(FocusEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            ConversationPanel.onFocusGained(owner, event);
        }
    }

    public final void focusLost(FocusEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            ConversationPanel.onFocusLost(owner, event);
        }
    }

    /**
     * Key presses and releases are forwarded for the text pane, but keyTyped stays empty. Handlers
     * therefore receive key codes from this router and never typed characters.
     */
    public final void keyPressed(KeyEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            ConversationPanel.onKeyPressed(owner, event);
        }
    }

    public final void keyTyped(KeyEvent event) {
    }

    public final void keyReleased(KeyEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            ConversationPanel.onKeyReleased(owner, event);
        }
    }

    public final void mouseClicked(MouseEvent event) {
    }

    public final void mouseEntered(MouseEvent event) {
    }

    public final void mouseExited(MouseEvent event) {
    }

    /**
     * Only mouse press and release reach the panel; click, enter and exit events do nothing.
     */
    public final void mousePressed(MouseEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            ConversationPanel.onMousePressed(owner, event);
        }
    }

    public final void mouseReleased(MouseEvent event) {
        final ConversationPanel owner = this.owner;
        final Object source = event.getSource();
        if (source == owner.textPane) {
            ConversationPanel.onMouseReleased(owner, event);
        }
    }
}
