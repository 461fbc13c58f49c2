package melmerix;

import java.io.IOException;

/**
 * Holds the header fields read from a stream in little-endian order. The copy constructor
 * duplicates all twelve fields.
 */
public final class Header
{
    public int size;
    public int sequence;
    public int flags;
    private short version;
    public short exponent;

    public int scale;             // 2 raised to exponent
    public int rate;
    private int offset;
    private int limit;
    private int base;
    private int span;
    private int mark;
    
    /**
     * The reads must stay in this order because each one consumes the next bytes of the stream.
     * headerSize is taken from the caller, not read here.
     */
    public Header(LittleEndianDataInputStream input, int headerSize) throws IOException {
       this.size = headerSize;
       this.sequence = input.readIntLittleEndian();
       this.flags = input.readIntLittleEndian();
       this.version = input.readShortLittleEndian();
       this.exponent = input.readShortLittleEndian();
       // 2 to the power of exponent, truncated to int. For example, exponent 3 gives 8. A negative
       // exponent gives 0, and 31 or more saturates at Integer.MAX_VALUE.
       this.scale = (int)Math.pow(2, this.exponent);
       this.rate = input.readIntLittleEndian();
       this.offset = input.readIntLittleEndian();
       this.limit = input.readIntLittleEndian();
       this.base = input.readIntLittleEndian();
       this.span = input.readIntLittleEndian();
       this.mark = input.readIntLittleEndian();
    }

    public Header() {
        this.size = 40;
        this.sequence = 0;
        this.flags = 0;
        this.version = 1;
        this.exponent = 0;
        this.scale = 0;
        this.rate = 0;
        this.offset = 0;
        this.limit = 0;
        this.base = 0;
        this.span = 0;
        this.mark = 0;
    }

    /**
     * Any new field has to be copied here as well, or copies will silently fall back to its
     * default.
     */
    public Header(Header that) {
        this.mark = that.mark;
        this.span = that.span;
        this.rate = that.rate;
        this.flags = that.flags;
        this.sequence = that.sequence;
        this.offset = that.offset;
        this.scale = that.scale;
        this.size = that.size;
        this.limit = that.limit;
        this.base = that.base;
        this.exponent = that.exponent;
        this.version = that.version;
    }
}
