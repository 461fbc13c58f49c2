package melmerix;

/**
 * Told when a snapshot of the screen has been written (or has failed).
 */
public interface AnnotationSink {
	public void finishCapture (boolean success);
}
