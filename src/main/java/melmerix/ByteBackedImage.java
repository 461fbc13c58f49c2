package melmerix;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * A 3-byte BGR image whose pixel bytes can be written directly. Example: 640x480 holds 921600
 * bytes in B,G,R order.
 */
public final class ByteBackedImage extends BufferedImage {

	byte [] pixelBytes;

	public ByteBackedImage ( int width, int height ) {
		super(width, height, BufferedImage.TYPE_3BYTE_BGR);

		// keep a direct reference to the pixel bytes of the image
		DataBufferByte dataBuffer = (DataBufferByte) this.getRaster().getDataBuffer();
		// The raster's own array is kept, not a copy, so writes change the image directly.
		this.pixelBytes = dataBuffer.getData();
	}
}
