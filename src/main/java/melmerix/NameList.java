package melmerix;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Wire format: one count byte, then each name as an unsigned 16-bit length plus UTF-8 bytes. Then
 * a flag byte, and when it is non-zero, one short per name. The byte order is the ByteBuffer
 * default, big-endian.
 */
public final class NameList
{
    long timestamp = 0L;
    public String[] names;
    public short[] values;
    /**
     * Parses a NameList from a byte array data stream 
     * 
     * @param data the byte array with the packet data
     * @param start the offset in <code>data</code> to start reading
     * @param len the length in bytes to read from <code>data</code> 
     * @return the NameList
     */
    public static NameList parse(byte[] data, int start, int len)  {
        // The buffer position stays an absolute index into data, which is why the String below
        // reads from data at that position.
        ByteBuffer buffer = ByteBuffer.wrap(data, start, len); 
        // At most 255 names, because the count is one unsigned byte.
        NameList nameList = new NameList(buffer.get() & 0xFF); 
        int length;
        for (int index = 0; index < nameList.names.length; index++) {
            length = buffer.getShort() & 0xFFFF;
            // Stops a length that runs past len from decoding bytes beyond this packet.
            if (length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            try {
                nameList.names[index] = new String(data, buffer.position(), length, "UTF-8"); 
            } catch (Throwable exc) {
            }
            buffer.position(buffer.position() + length);
        } 
        boolean hasValues;
        // When the flag is zero, every value stays 0.
        if ((hasValues = buffer.get() != 0 ? true : false) != false)
        {
            for (int countUp = 0; countUp < nameList.names.length; countUp++) {
                short value = buffer.getShort();
                nameList.values[countUp] = value;
            }
        }
        return nameList;
    }
    /**
     * At most 255 names fit, since the count is cast to a byte. Each encoded name must stay within
     * 65535 bytes. A null name throws.
     */
    final void write(ByteBuffer out, boolean withValues) {
        byte[] stringArray = null;
        out.put((byte)this.names.length);
        for (int i = 0; i < this.names.length; ++i) {
            stringArray = null;
            try {
                stringArray = this.names[i].getBytes("UTF-8");
            } catch (Throwable localThrowable) {
            }

            out.putShort((short)stringArray.length);
            out.put(stringArray);
        }

        // true writes one value per name, so values must be at least as long as names.
        if (withValues) {
            out.put((byte)1);
            for (int i = 0; i < this.names.length; ++i)
                out.putShort(this.values[i]);
        }  else {
            out.put((byte)0);
        }
    }

    /**
     * Names start null and values start 0 until they are filled.
     */
    public NameList(int length) {
       names = new String[length]; 
       values = new short[length]; 
    }
    /**
     * @return the first name of the NameList, cut to 49 characters
     */
    @Override
    public final String toString() {
        // Returns null for an empty list or a null first name.
        String result = null;
        if (0 != names.length &&
            null != names[0]) {
            result = names[0];
            if (result.length() > 49) {
                result = result.substring(0, 49);
            }
        }
        return result;
    }
}
