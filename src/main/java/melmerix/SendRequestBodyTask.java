package melmerix;

/**
 * Passes the request key, data and raw body bytes together to the controller.
 */
final class SendRequestBodyTask implements Runnable {

	private PresentationPanel controller;
	private String key;
	private String data;
	private byte[] body;

	SendRequestBodyTask(PresentationPanel controller, String key, String data, byte[] body) {
		this.controller = controller;
		this.key = key;
		this.data = data;
		this.body = body;
	}

	@Override
	/*
	 * Passes the request and its body to the controller.
	 */
	public final void run() {
		// hand the request to the controller
		controller.onPageLoaded(key, data, body);
	}
}
