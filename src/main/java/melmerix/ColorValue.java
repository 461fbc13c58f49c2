package melmerix;

import java.io.IOException;

public final class ColorValue
{
  public int blue;
  public int green;
  public int red;

  /**
   * Reads four bytes in blue, green, red order; the fourth is read and dropped.
   */
  public ColorValue(LittleEndianDataInputStream in)
    throws IOException
  {
    this.blue = in.readUnsignedByte();
    this.green = in.readUnsignedByte();
    this.red = in.readUnsignedByte();
    in.readUnsignedByte();
  }

  public ColorValue() {
    this.red = (this.green = this.blue = 0);
  }

  /**
   * Parameters come in blue, green, red order; alpha is not stored.
   */
  public ColorValue(int blue, int green, int red, int alpha)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }
}
