package melmerix;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 *	Class for providing pixel-level access to an image.
 */
public final class PixelImage extends BufferedImage {
	
	int[] pixels;
	
	public PixelImage(int width, int height) {
		super(width, height, BufferedImage.TYPE_INT_BGR);
		// pixels is the raster's own backing array, so writes change the image directly. Each int
		// holds red in the low byte and blue in bits 16-23.
		pixels = ((DataBufferInt)getRaster().getDataBuffer()).getData();
	}
}
