package melmerix;

/**
 * Told when a snapshot of the screen has been written (or has failed).
 */
public interface SnapshotListener {
	public void finishCapture (boolean success);
}
