package melmerix;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

//-----------------------------------------------------------
//    FileDownloader.java
//
//    Loads a file in a background thread.
//
//-----------------------------------------------------------

public final class FileDownloader extends Thread {

//-----------------------------------------------------------
//    Fields
//-----------------------------------------------------------

    private String url;
    private String path;

//-----------------------------------------------------------
//    download: Download the file.
//
//        url  The URL string.
//        path The path to save the file at.
//-----------------------------------------------------------

    public static void download(String url, String path) {
        // Returns at once. The copy runs on its own thread, with no completion signal, and errors
        // are only printed.
        new FileDownloader(url, path);
    }

//-----------------------------------------------------------
//    FileDownloader private constructor. Call download() for public access to
//    this class.
//
//        url  The URL string.
//        path The path to save the file at.
//-----------------------------------------------------------

    private FileDownloader(String url, String path) {
        this.url = url;
        this.path = path;
        // The thread starts before the constructor returns, but after both fields are set.
        start();
    }

//-----------------------------------------------------------
//    run: Truncates any existing file, then copies the downloaded data into it.
//-----------------------------------------------------------

    @Override
    public final void run() {
        try (InputStream in = new URL(url).openStream();
             RandomAccessFile out = new RandomAccessFile(path, "rw")) {
            // Truncating first means leftover bytes from a longer old file cannot remain after a
            // shorter download.
            out.setLength(0);
            byte[] buffer = new byte[1024];
            for (;;) {
                int len = in.read(buffer, 0, buffer.length);
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
