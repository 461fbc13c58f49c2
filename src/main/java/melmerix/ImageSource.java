package melmerix;

import java.awt.image.BufferedImage;

/**
 * Something that can be refreshed and asked for its current image.
 */
public interface ImageSource {
	public void refresh ();
	public BufferedImage getImage ();
}
