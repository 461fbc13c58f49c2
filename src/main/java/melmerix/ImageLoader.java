package melmerix;

import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Reads the whiteboard's image from its URL off the Swing thread, then hands it to the panel on
 * the Swing thread. A loader replaced by a newer one has running cleared and hands nothing on.
 */
final class ImageLoader extends Thread
{

    AnnotationPanel frame;
    private String path;
    boolean running = true;
    volatile boolean done = false;
    Image image;

    ImageLoader(AnnotationPanel frame, String path)
    {
        this.frame = frame;
        this.path = path;
    }

    // Load the image; a failure leaves image null.
    public final void run()
    {
        try
        {
            image = ImageIO.read(new URL(path));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        done = true;
        if (running)
        {
            SwingUtilities.invokeLater(new ImageLoadedTask(this));
        }
    }
}
