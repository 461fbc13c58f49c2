package melmerix;

import java.awt.image.BufferedImage;

public class ImageHolder
{
	private BufferedImage	image = null;

	public ImageHolder(BufferedImage image, Header header)
		{ this.image = image; }

	public final BufferedImage getImage() { return image; }
}
