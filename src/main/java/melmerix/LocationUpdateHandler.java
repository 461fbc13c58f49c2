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
        String location = owner.browser.view.getLocation();
        int currentIndex = self.owner.browser.history.getCurrentIndex();
        int lastIndex = self.owner.browser.history.getEntries().size() - 1;
        self.owner.browser.canGoBack = (currentIndex > 0);
        self.owner.browser.canGoForward = (currentIndex < lastIndex);
        if (null != location && !location.equals(self.owner.browser.currentLocation)) {
            self.owner.browser.currentLocation = location;
            if (null != self.owner.browser.pendingUpdate) {
                SwingUtilities.invokeLater(self.owner.browser.locationRunnable);
            }
        }
    }
}
