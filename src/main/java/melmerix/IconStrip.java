/*
 * Loads a set of ImageIcon frames, either by slicing one image into square tiles or by reading a
 * list of image files from a directory. A path starting with "http" is opened as a URL, and any
 * other path as a classpath resource. Every failure while loading is printed and swallowed. If the
 * frame array was never created, frameCount reports 0 and getFrame returns null.
 */
package melmerix;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class IconStrip
{
    private BufferedImage sheet = null;
    private ImageIcon[] frames = null;

    public final int frameCount() {
        if (this.frames == null)
            return 0;
        return this.frames.length;
    }

    /**
     * Returns null for any index outside 0 to frameCount()-1, and so for every index when nothing
     * loaded.
     */
    public final ImageIcon getFrame(int index) {
        if ((index < frameCount()) && (index >= 0)) {
            return this.frames[index];
        }
        return null;
    }

    public IconStrip(String path) {
        try {
            URL url;
            if (path.startsWith("http"))
                url = new URL(path);
            else
                url = getClass().getResource(path);
            if (!url.getFile().endsWith("/")) {
                this.sheet = ImageIO.read(url);
                int i = this.sheet.getHeight();
                // Frames are square with a side equal to the image height, and the count is the
                // width divided by the height, dropping any remainder; a 100x16 strip gives 6
                // frames and ignores the last 4 columns.
                int size = this.sheet.getWidth() / i; 
                this.frames = new ImageIcon[size];
                for (int j = 0; j < size; ++j) {
                    this.frames[j] = new ImageIcon(this.sheet.getSubimage(j * i, 0, i, i));
                }
            } else {
                String dir = path;
                // A path ending in "/" names a directory whose emoseq.txt lists one image file
                // name per line, each resolved relative to that directory.
                String file = "emoseq.txt";
                try {
                    String newline = "\n";
                    StringBuilder contents = new StringBuilder();
                    BufferedReader input;
                    url = getClass().getResource(dir + file);
                    input = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                    String str;
                    while ((str = input.readLine()) != null) {
                        contents.append(str + newline);
                    }

                    input.close();
                    this.frames = new ImageIcon[contents.toString().split(newline).length];
                    String[] icons = contents.toString().split(newline);
                    for (int i = 0; i < this.frames.length; ++i) {
                        this.frames[i] = new ImageIcon(getClass().getResource(dir + icons[i]));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        catch (Throwable e)   {
          e.printStackTrace();
        }
    }
}
