package melmerix;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.web.WebView;
import javafx.util.Duration;

/**
 * Builds the browser of cM; startBrowser hands it to PlatformImpl.startup, so it runs on the JavaFX
 * thread before any other task. SceneTask then puts it on cM.fxPanel.
 */
final class WebViewStarter implements Runnable {

	final cM owner;

	WebViewStarter(cM owner) {
		this.owner = owner;
	}

	@Override
	/*
	 * Runs the task on the JavaFX application thread.
	 */
	public final void run() {
		try {
			// setup the WebView
			owner.webView = new WebView();
			owner.webEngine = owner.webView.getEngine();
			owner.history = owner.webEngine.getHistory();

			// listen for status changes reported by the page
			owner.webEngine.setOnStatusChanged(new StatusChangeHandler(this));

			// prepare the tasks that the panel runs on request
			owner.backTask = new NavigateBackTask(this);
			// Until these are assigned, cM's navigation methods post null tasks, so they must not
			// be called before this runs.
			owner.forwardTask = new NavigateForwardTask(this);
			owner.reloadTask = new ReloadTask(this);
			owner.stopTask = new StopLoadTask(this);

			// create a timer that fires once a second, forever
			LocationUpdateHandler updateHandler = new LocationUpdateHandler(this);
			KeyFrame keyFrame = new KeyFrame(Duration.millis(1000), updateHandler);
			owner.pollTimer = new Timeline(keyFrame);
			// The handler runs on the JavaFX thread every 1000 ms until pollTimer is stopped.
			owner.pollTimer.setCycleCount(Timeline.INDEFINITE);
			owner.pollTimer.play();
		}
		catch (Throwable err) {
			err.printStackTrace();
		}
	}
}
