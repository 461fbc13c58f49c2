package melmerix;

/**
 * Loads an HTML string; WebEngine may only be used on the JavaFX thread.
 */
final class LoadContentTask implements Runnable {

	private cM webPanel;
	private String html;

	LoadContentTask(cM panel, String html) {
		this.webPanel = panel;
		this.html = html;
	}

	@Override
	/*
	 * Runs the task on the JavaFX application thread.
	 */
	public final void run() {
		// load the html into the browser
		webPanel.webEngine.loadContent(html);
	}
}
