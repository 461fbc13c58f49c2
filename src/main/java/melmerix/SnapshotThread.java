package melmerix;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Takes a snapshot of the window under the pointer through the native library, off the Swing
 * thread, into the panel's snapshot file, then reports the outcome on the Swing thread.
 */
final class SnapshotThread extends Thread {

    AnnotationPanel panel;

    SnapshotThread(AnnotationPanel panel) {
        this.panel = panel;
    }

    public final void run() {
        boolean captured = false;
        try {
            Rectangle windowBounds = new Rectangle();
            NativeLibrary.measureRegion(windowBounds);
            BufferedImage regionImage = new Robot().createScreenCapture(windowBounds);
            captured = ImageIO.write(regionImage, "PNG", new File(AnnotationPanel.snapshotPath));
        }
        catch (Throwable err) {
            err.printStackTrace();
        }
        SwingUtilities.invokeLater(new SnapshotDoneTask(this, captured));
    }
}
