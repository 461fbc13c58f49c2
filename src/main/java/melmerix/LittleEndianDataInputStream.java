package melmerix;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that can also read values stored in little endian order.
 */
public final class LittleEndianDataInputStream extends DataInputStream {

	/**
	 * Constructs a little endian DataInputStream to wrap the specified
	 * InputStream
	 * 
	 * @param inputstream
	 *            the InputStream to wrap
	 */
	public LittleEndianDataInputStream(InputStream inputstream) {
		super(inputstream);
	}

	/**
	 * Read a short value from the wrapped stream, interpreting the data in
	 * little endian order
	 * 
	 * @return the next short in the stream
	 */
	public final short readShortLittleEndian() throws IOException {
		// read() returns -1 at end of stream, so a missing byte throws EOFException.
		int i = read();
		int j = read();
		if ((i < 0) || (j < 0))
			throw new EOFException();
		// Low byte first: bytes 0x34, 0x12 give 0x1234. The cast makes 0xFF, 0xFF give -1.
		short short1 = (short) ((j << 8) + i);
		return short1;
	}

	public final int readIntLittleEndian() throws IOException {
		int b1 = read();
		int b2 = read();
		int b3 = read();
		int b4 = read();
		if ((b1 < 0) || (b2 < 0) || (b3 < 0) || (b4 < 0))
			throw new EOFException();
		// b1 is the lowest byte: bytes 01 00 00 00 give 1.
		int result = (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
		return result;
	}
}
