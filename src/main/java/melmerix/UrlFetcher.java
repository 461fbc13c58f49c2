/*
 * Downloads a URL on its own thread, which the constructor starts. The first 4096 bytes at most
 * are decoded as UTF-8, and a SubmitTextTask carrying the text is queued on the Swing event
 * thread. Any error leaves the text null, and the task is still queued whenever a listener is set.
 */
package melmerix;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingUtilities;

public final class UrlFetcher extends Thread
{
    private final String url;
    IconDecoder listener;
    
    public UrlFetcher(final String url, final IconDecoder listener) {
        super();
        this.url = url;
        this.listener = listener;
        // Because the thread starts here, run may begin before the constructor returns, so both
        // fields are assigned first.
        this.start();
    }
    
    public final void run() {
        String s = null;
        try {
            final URLConnection connection = new URL(this.url).openConnection();
            connection.setUseCaches(false);
            try (final InputStream inputStream = connection.getInputStream()) {
                final byte[] array = new byte[4096];
                int n = 0;
                int read;
                // Reading stops at end of stream or once the array is full, since a read with zero
                // length returns 0; a 5000-byte body yields only its first 4096 bytes.
                while ((read = inputStream.read(array, n, array.length - n)) > 0) {
                    n += read;
                }
                s = new String(array, 0, n, "utf-8");
            }
        }
        catch (Throwable t) {}
        if (this.listener != null) {
            SwingUtilities.invokeLater(new SubmitTextTask(this, s));
        }
    }
}
