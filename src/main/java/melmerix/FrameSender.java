/*
 * Streams frames to the owner on a background thread. It first sends an 8-byte header with the
 * region's width and height. It then repeatedly fills frameBuffer through the native handle, sends
 * each frame in chunks, and pauses between frames. The loop runs only while active is set and this
 * thread is still the one stored in b.thread, so clearing either field stops it. The bytes written
 * to buffer are sent out of frameBuffer, so the two must share storage.
 */
package melmerix;

final class FrameSender
  implements Runnable
{
  private RenderBuffer state;

  FrameSender(RenderBuffer state)
  {
    this.state = state;
  }

  public final void run()
  {
    RenderBuffer b = this.state;

    // announce the frame size before streaming frames
    b.buffer.clear();
    b.buffer.put((byte)27).put((byte)1).putShort((short)4).putShort((short)b.region.width).putShort((short)b.region.height);
    b.owner.onScreencastData(b.frameBuffer, 0, b.buffer.position());

    while ((b.active) && (Thread.currentThread() == b.thread)) {
      long start = System.currentTimeMillis();
      // Frame data starts at offset 4, leaving room for the first chunk's header. A negative
      // result ends the stream with a null notification.
      int frameLength = NativeLibrary.z2(b.handle, b.frameBuffer, 4, b.frameBuffer.length - 4);

      if (frameLength < 0)
      {
        b.owner.onScreencastData(null, 0, 0);
        break;
      }

      int n = frameLength;
      int ptr = 0;

      // send the frame in chunks of at most 16000 bytes; the last chunk is flagged with 8
      while ((n > 0) && (b.active) && (Thread.currentThread() == b.thread))
      {
        int l = Math.min(16000, n);
        byte flag = 4;

        n -= l;

        if (n == 0) {
          flag = 8;
        }

        // Each header overwrites the last four bytes of the previous chunk, which were already
        // sent. For example, 40000 bytes go out as chunks of 16000, 16000 and 8000 starting at
        // offsets 0, 16000 and 32000.
        b.buffer.position(ptr);
        b.buffer.put((byte)27).put(flag).putShort((short)l);
        b.owner.onScreencastData(b.frameBuffer, ptr, l + 4);
        ptr += l;
      }

      long end = System.currentTimeMillis() - start;

      // The pause is at least 120 ms and grows with frame size. For example, a 40000-byte frame
      // that took 100 ms gives 645 - 100 = 545 ms.
      int wait = Math.max(120, frameLength / 62 - (int)end);
      try
      {
        Thread.sleep(wait);
      }
      catch (Throwable ex) {
      }
    }
    System.out.println("cleaning up");
    NativeLibrary.z2(b.handle, null, 0, 0);
    b.handle = 0L;
  }
}
