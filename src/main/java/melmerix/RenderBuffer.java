package melmerix;

import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.nio.ByteBuffer;

/**
 * State of our own screencast: the shared screen region, its capture handle and the frame buffer
 * that FrameSender fills and hands to the owner.
 */
final class RenderBuffer
{
    MainFrame owner;
    /** Cleared by stopScreencast, which ends the FrameSender loop. */
    boolean active = true;
    /** BufferInitTask starts the capture only while this is set; stopScreencast clears it. */
    Object target;
    /** The shared region in screen coordinates. */
    Rectangle region;
    boolean ready = false;
    long handle = 0L;
    int bufferSize;
    byte[] frameBuffer;
    /** Little-endian view of frameBuffer, used to write the packet headers. */
    ByteBuffer buffer;
    Thread thread;

    RenderBuffer(GraphicsConfiguration gc, Rectangle bounds)
    {
        this.target = gc;
        this.region = new Rectangle(bounds);
    }
}
