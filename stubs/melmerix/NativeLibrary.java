// Stands in for the product's native audio and screen library, which cannot be had. Plain Java:
// - screen sharing captures the shared region with java.awt.Robot and encodes it in
//   FrameDecoderPanel's own frame format, so every client can view it; the "window" under the
//   pointer is the whole screen under it;
// - there is no sound device: talking and the mic queue work, but no sound is captured or played;
// - there is no camera, so speaker video stays off.
package melmerix;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.Deflater;

final class NativeLibrary
{
    private NativeLibrary()
    {
    }

    //++ Screen sharing --------------------------------------------------------

    /** One shared region: the last frame sent, the pointer position sent and the frame stream. */
    private static final class Capture
    {
        Rectangle region;
        Robot robot;
        int[] last;
        /** When the whole region was last sent, for viewers who joined since. */
        long lastFull;
        Point pointer = new Point();
        byte[] bits;
        int bitCount;
        // One raw deflate stream per screencast, as the viewer keeps one inflater until a reset.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

        final void write(int value, int count)
        {
            for (int i = count - 1; i >= 0; --i, ++bitCount)
            {
                if (((value >> i) & 1) != 0)
                    bits[bitCount >> 3] |= (byte) (0x80 >> (bitCount & 7));
            }
        }
    }

    /** The whole region goes out at least this often, so a viewer who joins late sees all of it. */
    private static final long FULL_FRAME_MS = 10000L;
    private static final HashMap<Long, Capture> captures = new HashMap<Long, Capture>();
    private static long nextHandle = 1L;

    /**
     * Returns 0 when the screen cannot be captured.
     */
    static long createHandle(Rectangle region)
    {
        Capture capture = new Capture();
        try
        {
            capture.robot = new Robot();
        }
        catch (AWTException e)
        {
            return 0L;
        }
        capture.region = new Rectangle(region);
        capture.bits = new byte[2 * region.width * region.height + 64];
        synchronized (captures)
        {
            captures.put(Long.valueOf(nextHandle), capture);
            return nextHandle++;
        }
    }

    /**
     * Captures the region and writes what changed since the last frame (the whole region every
     * FULL_FRAME_MS) at out[offset]: a header byte (bit 0: the rest is raw deflate data), then
     * FrameDecoderPanel commands, most significant bit first: opcode 2 with the bounding box of
     * the changed pixels and their 15-bit colours, and opcode 5 with the pointer position ((0,0)
     * hides it). Returns the byte count, or 0 when nothing changed. out == null releases the
     * handle.
     */
    static int z2(long handle, byte[] out, int offset, int maxLength)
    {
        Capture c;
        synchronized (captures)
        {
            c = (out == null) ? captures.remove(Long.valueOf(handle)) : captures.get(Long.valueOf(handle));
        }
        if (c == null)
            return 0;
        if (out == null)
        {
            c.deflater.end();
            return 0;
        }
        int w = c.region.width, h = c.region.height;
        if (System.currentTimeMillis() - c.lastFull >= FULL_FRAME_MS)
        {
            c.last = null;
            c.lastFull = System.currentTimeMillis();
        }
        int[] pixels = c.robot.createScreenCapture(c.region).getRGB(0, 0, w, h, null, 0, w);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0, i = 0; y < h; ++y)
        {
            for (int x = 0; x < w; ++x, ++i)
            {
                int rgb = pixels[i];
                pixels[i] = ((rgb >> 9) & 0x7C00) | ((rgb >> 6) & 0x3E0) | ((rgb >> 3) & 0x1F);
                if (c.last == null || pixels[i] != c.last[i])
                {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        Point pointer = new Point();
        PointerInfo info = MouseInfo.getPointerInfo();
        if (info != null && c.region.contains(info.getLocation()))
            pointer.setLocation(info.getLocation().x - c.region.x, info.getLocation().y - c.region.y);
        if (right < 0 && pointer.equals(c.pointer))
            return 0;

        int xBits = Integer.SIZE - Integer.numberOfLeadingZeros(w);
        int yBits = Integer.SIZE - Integer.numberOfLeadingZeros(h);
        Arrays.fill(c.bits, (byte) 0);
        c.bitCount = 0;
        if (right >= 0)
        {
            // The rectangle's end is exclusive.
            c.write(2, 3);
            c.write(left, xBits);
            c.write(top, yBits);
            c.write(right + 1, xBits);
            c.write(bottom + 1, yBits);
            for (int y = top; y <= bottom; ++y)
            {
                for (int x = left; x <= right; ++x)
                    c.write(pixels[y * w + x], 15);
            }
        }
        c.write(5, 3);
        c.write(pointer.x, xBits);
        c.write(pointer.y, yBits);
        c.last = pixels;
        c.pointer = pointer;

        c.deflater.setInput(c.bits, 0, (c.bitCount + 7) >> 3);
        out[offset] = 1;
        return 1 + c.deflater.deflate(out, offset + 1, maxLength - 1, Deflater.FULL_FLUSH);
    }

    /**
     * Sets r to the bounds of the screen under the pointer, since Java cannot see other
     * applications' windows.
     */
    static int measureRegion(Rectangle r)
    {
        PointerInfo info = MouseInfo.getPointerInfo();
        if (info == null)
            return 0;
        r.setBounds(info.getDevice().getDefaultConfiguration().getBounds());
        return 1;
    }

    /**
     * measureRegion draws no highlight, so there is nothing to clear.
     */
    static void clearRegion()
    {
    }

    //++ Audio -----------------------------------------------------------------

    private static int micLevel = 50;
    private static int speakerLevel = 50;
    private static volatile boolean talking = false;

    /**
     * Mic level in the low byte, speaker level in bits 16 to 23, as last set.
     */
    static int getLevels()
    {
        return ((speakerLevel & 0xFF) << 16) | (micLevel & 0xFF);
    }

    static void setMicLevel(int level)
    {
        micLevel = level;
    }

    static void setSpeakerLevel(int level)
    {
        speakerLevel = level;
    }

    /**
     * No sound device: there is no output to mute.
     */
    static void setOutputMuted(boolean muted)
    {
    }

    /**
     * Plain Java cannot read the keyboard outside the application's windows.
     */
    static boolean isKeyPressed(int mode)
    {
        return false;
    }

    /**
     * No sound device: received audio is not played.
     */
    static void processBuffer(byte[] data, int offset, int length, int sequence)
    {
    }

    static boolean isAudioReady()
    {
        return true;
    }

    /**
     * Capture always starts, so the talk protocol runs; it yields no sound.
     */
    static boolean setTalking(boolean micActive, int serverFlags, long recordStart)
    {
        talking = micActive;
        return true;
    }

    /**
     * While talking, waits one 100 ms packet time and returns an empty packet at level 0;
     * returns -1 once talking has stopped.
     */
    static long ga(byte[] buffer)
    {
        if (!talking)
            return -1L;
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            return -1L;
        }
        return talking ? 0L : -1L;
    }

    //++ Speaker video: there is no camera -------------------------------------

    /**
     * No camera opens.
     */
    static int measureRegion(ResolutionPreset preset)
    {
        return 0;
    }

    static long v2(byte[] preview, byte[] out)
    {
        return 0L;
    }

    static void setRegion(ResolutionPreset preset)
    {
    }

    static void attachComponent(java.awt.Component component)
    {
    }

    static void stopEngine()
    {
    }

    static void startEngine()
    {
    }

    /**
     * No audio clock: every received frame is due at once.
     */
    static boolean isReady()
    {
        return true;
    }

    static int queryStatus()
    {
        return 0;
    }

    static void shutdown()
    {
    }

    /**
     * No video decoder: nothing is decoded.
     */
    static int transcode(byte[] data, int offset, int length, byte[] bgr, int timestamp)
    {
        return 0;
    }
}
