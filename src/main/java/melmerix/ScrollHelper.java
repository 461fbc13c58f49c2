package melmerix;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Keeps a conversation scrolled to its end while text is added, unless the reader had scrolled
 * away from the end before the change.
 */
final class ScrollHelper implements Runnable {

    JScrollBar scrollBar;
    /**
     * True while the view was at the end before the last change.
     */
    boolean autoScroll = true;
    /**
     * Forces one scroll to the end on the next resumeScroll.
     */
    boolean pendingScroll;

    ScrollHelper(ConversationPanel panel) {
    }

    /**
     * Called before the document changes: remembers whether the view is at the end.
     */
    final void suspendScroll() {
        autoScroll = scrollBar.getValue() + scrollBar.getVisibleAmount() >= scrollBar.getMaximum();
    }

    /**
     * Called after the document changed. The scroll runs later, once the pane has been laid out
     * again and the scroll bar knows the new length.
     */
    final void resumeScroll() {
        if (autoScroll || pendingScroll) {
            pendingScroll = false;
            SwingUtilities.invokeLater(this);
        }
    }

    @Override
    public final void run() {
        scrollBar.setValue(scrollBar.getMaximum());
    }
}
