/*
 * When run, calls showLoginDialog on the MainFrame it was built with.
 */
package melmerix;

final class ShutdownRunnable implements Runnable {
	private MainFrame	target;

	ShutdownRunnable(MainFrame target) {
		this.target = target;
	}

	public final void run() {
		target.showLoginDialog();
	}
}
