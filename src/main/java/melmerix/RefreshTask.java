package melmerix;

/**
 * Opens controller.linkUrl as it stands when the task runs, not when it was created.
 */
final class RefreshTask implements Runnable {

	private PresentationPanel controller;

	RefreshTask(PresentationPanel controller) {
		this.controller = controller;
	}

	@Override
	/*
	 * Opens the current link.
	 */
	public final void run() {
		// go to the selected URL
		controller.controller.setStatusText(controller.linkUrl);
	}
}
