package melmerix;

/**
 * Cancels the page load in progress; WebEngine may only be used on the JavaFX thread.
 */
final class StopLoadTask implements Runnable {

	private WebViewStarter owner;

	StopLoadTask(WebViewStarter owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.owner.webEngine.getLoadWorker().cancel();
	}
}
