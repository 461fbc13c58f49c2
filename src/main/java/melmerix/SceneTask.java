package melmerix;

import javafx.scene.Scene;

/**
 * Shows the browser WebViewStarter built on the JFXPanel startBrowser created after it.
 */
final class SceneTask implements Runnable {

	private cM owner;

	SceneTask(cM owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.fxPanel.setScene(new Scene(owner.webView));
	}
}
