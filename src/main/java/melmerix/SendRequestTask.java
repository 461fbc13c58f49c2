package melmerix;

/**
 * Passes a request with a null body; SendRequestBodyTask is the variant that carries bytes.
 */
final class SendRequestTask implements Runnable {

	private PresentationPanel controller;
	private String key;
	private String data;

	SendRequestTask(PresentationPanel controller, String key, String data) {
		this.controller = controller;
		this.key = key;
		this.data = data;
	}

	@Override
	/*
	 * Passes the request to the controller without a body.
	 */
	public final void run() {
		// hand the request to the controller
		controller.onPageLoaded(key, data, null);
	}
}
