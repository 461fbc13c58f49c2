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
     * Swing event thread only if the location changed and pendingUpdate is set.
     */
    public final void handle(Event event) {
        LocationUpdateHandler self = this;
        String location = owner.owner.webEngine.getLocation();
        int currentIndex = self.owner.owner.history.getCurrentIndex();
        int lastIndex = self.owner.owner.history.getEntries().size() - 1;
        self.owner.owner.canGoBack = (currentIndex > 0);
        self.owner.owner.canGoForward = (currentIndex < lastIndex);
        if (null != location && !location.equals(self.owner.owner.currentUrl)) {
            self.owner.owner.currentUrl = location;
            if (null != self.owner.owner.listener) {
                SwingUtilities.invokeLater(self.owner.owner.locationTask);
            }
        }
    }
}
