/*
 * When run, calls updateSplitLayout on the MainFrame it was built with.
 */
package melmerix;

final class RefreshRunnable implements Runnable {
	private MainFrame	target;

	RefreshRunnable(MainFrame target) {
		this.target = target;
	}

	public final void run() {
		target.updateSplitLayout();
	}
}
