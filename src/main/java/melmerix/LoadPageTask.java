package melmerix;

/**
 * Loads a URL; WebEngine may only be used on the JavaFX thread.
 */
final class LoadPageTask implements Runnable {

	private cM webPanel;
	private String url;

	LoadPageTask(cM panel, String url) {
		this.webPanel = panel;
		this.url = url;
	}

	@Override
	/*
	 * Runs the task on the JavaFX application thread.
	 */
	public final void run() {
		// load the page
		webPanel.webEngine.load(url);
	}
}
