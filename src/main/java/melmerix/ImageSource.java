package melmerix;

import java.awt.image.BufferedImage;

/**
 * Told when the text editor closes, and asked for its current image.
 */
public interface ImageSource {
	public void textEditorClosed ();
	public BufferedImage getImage ();
}
