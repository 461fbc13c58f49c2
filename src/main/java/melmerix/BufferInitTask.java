/*
 * Sets up the screencast window's native handle and frame buffer when it is not yet ready and has
 * a target, then starts a FrameSender thread that uses them.
 */
package melmerix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class BufferInitTask implements Runnable
{
    private MainFrame frame;
    
    BufferInitTask(final MainFrame frame) {
        super();
        this.frame = frame;
    }
    
    public final void run() {
        final RenderBuffer screencastWindow;
        if (!(screencastWindow = this.frame.screencastWindow).ready && screencastWindow.target != null) {
            screencastWindow.handle = NativeLibrary.createHandle(screencastWindow.region);
            // A zero handle skips all setup and leaves ready false, so a later run can try again.
            if (0L != screencastWindow.handle) {
                // Twice the pixel count plus 16384 bytes; a 640 by 480 region gives 614400 + 16384
                // = 630784.
                screencastWindow.bufferSize = 2 * screencastWindow.region.width * screencastWindow.region.height + 16384;
                screencastWindow.frameBuffer = new byte[screencastWindow.bufferSize];
                screencastWindow.ready = true;
                screencastWindow.buffer = ByteBuffer.wrap(screencastWindow.frameBuffer).order(ByteOrder.LITTLE_ENDIAN);
                (screencastWindow.thread = new Thread(new FrameSender(screencastWindow))).start();
            }
        }
    }
}
