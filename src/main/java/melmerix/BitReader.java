package melmerix;

/**
 * BitReader performs bit-level buffering of a seekable data stream.
 */

public class 	BitReader
{
byte[]		data;
private byte		bitBuffer;
private int			bitCount = 0;
private int			offset = 0;
private int			remaining = 0;
private static int[]		masks = { 0x00, 0x01, 0x03, 0x07, 0x0F,
								0x1F, 0x3F, 0x7F, 0xFF };

	//++ Public methods --------------------------------------------------------

	BitReader() { data = null; bitBuffer = 0; offset = remaining = bitCount = 0; }
	final void		setInput(byte[] data, int off, int length)
						{
						this.data = data;
						this.offset = off;
						this.remaining = length;
						bitCount = 0;
						}
	final boolean	isEmpty() { return (remaining <= 0 && bitCount <= 0); }
	final void		resetBits() { bitCount = 0; bitBuffer = 0; }
	final int		skipBytes(int count)
		{
		int			o;

		resetBits();
		o = remaining >= count? offset : -1;
		offset += count;
		remaining -= count;
		return o;
		}
	final int		readBits(int numBits)
		{
		int			i, numBits2Read, bitField = 0;

		while (numBits > 0 && !isEmpty())
			{
			if (bitCount == 0)
				{
				assert (remaining > 0);
				if (remaining > 0)
					{
					bitBuffer = data[offset++];
					remaining--;
					bitCount = 8;
					}
				}
			numBits2Read = Math.min(bitCount, numBits);
			i = (int)((((int)bitBuffer) >> (bitCount - numBits2Read)) & masks[numBits2Read]);
			bitField = (bitField << numBits2Read) | i;
			numBits -= numBits2Read;
			bitCount -= numBits2Read;
			}

		return bitField;
		}
}
