package melmerix;

import javafx.event.Event;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

final class LocationUpdateHandler implements EventHandler {

    private WebViewStarter owner;

    LocationUpdateHandler(WebViewStarter owner) {
        this.owner = owner;
    }

    /**
     * Back and forward flags are refreshed on every event; the location Runnable is posted to the
     * Swing event thread only if the location or a flag changed and a listener is set. A page
     * enters the history after its location changes, so the flags can change a tick later.
     */
    public final void handle(Event event) {
        String location = owner.owner.webEngine.getLocation();
        int currentIndex = owner.owner.history.getCurrentIndex();
        int lastIndex = owner.owner.history.getEntries().size() - 1;
        boolean flagsChanged = owner.owner.canGoBack != (currentIndex > 0) || owner.owner.canGoForward != (currentIndex < lastIndex);
        owner.owner.canGoBack = (currentIndex > 0);
        owner.owner.canGoForward = (currentIndex < lastIndex);
        if (null != location && (flagsChanged || !location.equals(owner.owner.currentUrl))) {
            owner.owner.currentUrl = location;
            if (null != owner.owner.listener) {
                SwingUtilities.invokeLater(owner.owner.locationTask);
            }
        }
    }
}
