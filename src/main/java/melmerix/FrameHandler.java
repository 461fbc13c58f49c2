/*
 * Callback for receiving decoded images and raw byte ranges; onData returns a boolean result.
 */
package melmerix;

import java.awt.image.BufferedImage;

public abstract interface FrameHandler
{
  public abstract void onImage(BufferedImage paramBufferedImage);

  public abstract boolean onData(byte[] paramArrayOfByte, int paramInt1, int paramInt2);
}
