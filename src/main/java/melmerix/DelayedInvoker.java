package melmerix;

/**
 *	Runnable that applies the stored mic volume.
 */
final class DelayedInvoker implements Runnable {
	
	private MainFrame target;
	
	DelayedInvoker(MainFrame t) { target = t; }
	
	/**
	 * Reads micVolume when run, not when constructed.
	 */
	public final void run() {
		target.setSpeakerLevel(target.micVolume);
	}
	
}
