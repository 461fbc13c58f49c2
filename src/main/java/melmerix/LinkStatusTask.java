package melmerix;

/**
 * Shows controller.linkUrl in the status bar as it stands when the task runs, not when it was
 * created.
 */
final class LinkStatusTask implements Runnable {

	private PresentationPanel controller;

	LinkStatusTask(PresentationPanel controller) {
		this.controller = controller;
	}

	@Override
	/*
	 * Shows the current link.
	 */
	public final void run() {
		controller.controller.setStatusText(controller.linkUrl);
	}
}
