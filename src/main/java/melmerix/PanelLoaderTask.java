package melmerix;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Loads cM by name, so a missing JavaFX runtime shows up here as a Throwable.
 */
@SuppressWarnings("rawtypes")
final class PanelLoaderTask implements Runnable {

	private PresentationPanel controller;

	PanelLoaderTask(PresentationPanel controller) {
		this.controller = controller;
	}

	@Override
	/*
	 * Creates the browser panel and adds it to the host.
	 */
	public final void run() {
		try {
			// try to create the full panel
			Class shimType = Class.forName("melmerix.cM");
			JPanel shimPanel = (JPanel) shimType.newInstance();
			controller.fxBrowser = (BrowserBridge) shimPanel;
			controller.fxBrowser.startBrowser(controller);
			controller.browserHost.add(shimPanel, BorderLayout.CENTER);
		}
		catch (Throwable err) {
			// trace the error
			err.printStackTrace();
			// Any failure, class not found or startup error alike, switches to the fallback
			// instead of the browser.
			controller.fxBrowser = null;
			controller.showFallbackIfNoBrowser();
		}
	}
}
