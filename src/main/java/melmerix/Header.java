/*
 * Holds bitmap header fields read as little-endian values in the same order as the 40-byte BMP
 * info header, plus colorCount, which is derived from bitCount. The reading constructor takes the
 * header size from the caller, so the stream must already be past that leading size field. The
 * no-argument constructor gives an empty 40-byte header with one plane. The copy constructor
 * duplicates every field, including colorCount.
 */
package melmerix;

import java.io.IOException;

public final class Header
{
    public int size;
    public int width;
    public int height;
    private short planes;
    public short bitCount;

    public int colorCount;             // 2 raised to bitCount
    public int compression;
    private int imageSize;
    private int xPixelsPerMeter;
    private int yPixelsPerMeter;
    private int colorsUsed;
    private int colorsImportant;
    
    /**
     * Consumes 4+4+2+2+6*4 = 36 bytes, which with the 4-byte size already read makes 40; for a
     * larger headerSize, the bytes beyond these stay unread in the stream.
     */
    public Header(LittleEndianDataInputStream input, int headerSize) throws IOException {
       this.size = headerSize;
       this.width = input.readIntLittleEndian();
       this.height = input.readIntLittleEndian();
       this.planes = input.readShortLittleEndian();
       this.bitCount = input.readShortLittleEndian();
       // 2 to the power of bitCount, truncated to int. For example, bitCount 3 gives 8. A negative
       // bitCount gives 0, and 31 or more saturates at Integer.MAX_VALUE.
       this.colorCount = (int)Math.pow(2, this.bitCount);
       this.compression = input.readIntLittleEndian();
       this.imageSize = input.readIntLittleEndian();
       this.xPixelsPerMeter = input.readIntLittleEndian();
       this.yPixelsPerMeter = input.readIntLittleEndian();
       this.colorsUsed = input.readIntLittleEndian();
       this.colorsImportant = input.readIntLittleEndian();
    }

    public Header() {
        this.size = 40;
        this.width = 0;
        this.height = 0;
        this.planes = 1;
        this.bitCount = 0;
        this.colorCount = 0;
        this.compression = 0;
        this.imageSize = 0;
        this.xPixelsPerMeter = 0;
        this.yPixelsPerMeter = 0;
        this.colorsUsed = 0;
        this.colorsImportant = 0;
    }

    public Header(Header that) {
        this.colorsImportant = that.colorsImportant;
        this.colorsUsed = that.colorsUsed;
        this.compression = that.compression;
        this.height = that.height;
        this.width = that.width;
        this.imageSize = that.imageSize;
        this.colorCount = that.colorCount;
        this.size = that.size;
        this.xPixelsPerMeter = that.xPixelsPerMeter;
        this.yPixelsPerMeter = that.yPixelsPerMeter;
        this.bitCount = that.bitCount;
        this.planes = that.planes;
    }
}
