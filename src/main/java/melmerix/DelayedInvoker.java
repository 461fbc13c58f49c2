package melmerix;

/**
 *	Runnable that shows the stored input level.
 */
final class DelayedInvoker implements Runnable {
	
	private MainFrame target;
	
	DelayedInvoker(MainFrame t) { target = t; }
	
	/**
	 * Reads inputLevel when run, not when constructed.
	 */
	public final void run() {
		target.setInputLevel(target.inputLevel);
	}
	
}
