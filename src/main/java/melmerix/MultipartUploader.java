package melmerix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

//-----------------------------------------------------------
//    MultipartUploader.java
//
//    Standalone multi-part form data uploader.
//-----------------------------------------------------------

public final class MultipartUploader  {

//-----------------------------------------------------------
//    Fields.
//-----------------------------------------------------------

    private ProgressListener progressListener = null;
    private URLConnection connection;
    private OutputStream output = null;

//-----------------------------------------------------------
//    ensureOutput: create the OutputStream if necessary.
//-----------------------------------------------------------

    private void ensureOutput() throws IOException {
        if (output == null) {
            // The first write opens the connection. After that, request headers can no longer
            // change, so setHeader must come before upload.
            output = connection.getOutputStream();
        }
    }

//-----------------------------------------------------------
//    writeQuote: write a quote.
//
//        ignore Ignore this.
//-----------------------------------------------------------

    private void writeQuote(char ignore) throws IOException {
        ensureOutput();
        // Always writes '"'; the argument is not used.
        output.write('"');
    }

//-----------------------------------------------------------
//    write: write a string.
//
//        string The string to write.
//-----------------------------------------------------------

    private void write(String string) throws IOException {
        ensureOutput();
        // Uses the platform default charset.
        output.write(string.getBytes());
    }

//-----------------------------------------------------------
//    writeNewline: write a newline.
//-----------------------------------------------------------

    private void writeNewline() throws IOException {
        ensureOutput();
        write("\r\n");
    }

//-----------------------------------------------------------
//    writeLine: write a string plus a newline.
//
//        string The string to write.
//-----------------------------------------------------------

    private void writeLine(String string) throws IOException {
        ensureOutput();
        write(string);
        writeNewline();
    }

    private static Random random = new Random();

//-----------------------------------------------------------
//    randomToken: generate a random token.
//
//        return A random string for constructing a unique boundary.
//-----------------------------------------------------------

    private static String randomToken() {
        return Long.toString(random.nextLong(), 36);
    }

    /**
     * Three random base-36 longs make the part delimiter. A field initializer runs before the
     * constructor body, so it is ready for the Content-Type header.
     */
    private String boundary =
        "---------------------------"
      + randomToken()
      + randomToken()
      + randomToken();

//-----------------------------------------------------------
//    writeBoundary: write the boundary.
//-----------------------------------------------------------

    private void writeBoundary() throws IOException {
        write("--");
        write(boundary);
    }

//-----------------------------------------------------------
//    MultipartUploader private constructor.
//
//        connection The URLConnection to use for uploading.
//-----------------------------------------------------------

    private MultipartUploader(URLConnection connection) throws IOException {
        this.connection = connection;
        connection.setDoOutput(true);
        // The boundary declared here must match the one writeBoundary puts between parts.
        connection.setRequestProperty(
            "Content-Type", "multipart/form-data; boundary=" + boundary
        );
    }

//-----------------------------------------------------------
//    setHeader: Set a request header before uploading.
//
//        name  The name of the request header field to set.
//        value The value to assign to it.
//-----------------------------------------------------------

    public final void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

//-----------------------------------------------------------
//    MultipartUploader constructor.
//
//        url The URL to upload to.
//        progressListener An optional listener to provide progress notifications.
//-----------------------------------------------------------

    public MultipartUploader(URL url, ProgressListener progressListener) throws IOException {
        this(url.openConnection());
        this.progressListener = progressListener;
    }

//-----------------------------------------------------------
//    writeFieldHeader: Write the field header for a multipart field.
//
//        name The name of the field.
//-----------------------------------------------------------

    private void writeFieldHeader(String name) throws IOException {
        // The CRLF here ends the "--boundary" line written just before.
        writeNewline();
        write("Content-Disposition: form-data; name=\"");
        write(name);
        writeQuote('"');
    }

//-----------------------------------------------------------
//    closeOutput: close the OutputStream.
//-----------------------------------------------------------

    private void closeOutput() throws IOException {
        if (output != null) {
            output.close();
        }
    }

//-----------------------------------------------------------
//    upload: Upload the multipart content.
//
//        data A Map containing the fields to upload.
//-----------------------------------------------------------

    public final InputStream upload(Map data) throws IOException {
        // With null or empty data, the body is only the closing delimiter.
        if (data != null) {
            Iterator iter = data.entrySet().iterator();
            entries: while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = entry.getKey().toString();
                Object value = entry.getValue();
                if (value instanceof File) {
// Upload a file.
                    File file = (File)value;
                    String path = name;
                    long size = file.length();
                    long sofar = 0;
                    int percent = 0;
                    try (FileInputStream input = new FileInputStream(file)) {
                        file.getPath();
                        byte[] buffer = new byte[1024];
                        writeBoundary();
                        // Every file part is sent under the field name "theFile". The map key becomes
                        // its URL-encoded filename.
                        writeFieldHeader("theFile");
                        write("; filename=\"");
                        try {
                            // Writes to output directly, relying on writeBoundary above having opened
                            // it.
                            output.write(URLEncoder.encode(path, "utf-8").getBytes());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        writeQuote('"');
                        writeNewline();
                        writeLine("Content-Type: application/octet-stream");
                        writeNewline();
                        // The listener is asked once with 0 before any bytes are sent. A refusal then,
                        // or later, closes the output stream.
                        if (progressListener == null || progressListener.accepts(0)) {
                            int len;
                            while ((len = input.read(buffer, 0, buffer.length)) >= 0) {
                                output.write(buffer, 0, len);
                                sofar += len;
                                output.flush(); // Flush the data to see how it goes.
                                // Progress is in tenths of a percent: 512 of 2048 bytes gives 250. The
                                // listener is called only when the value rises by at least one.
                                int current = (int)(1000.0F * sofar / size);
                                if (current >= percent + 1) {
                                    percent = current;
                                    if (progressListener != null && !progressListener.accepts(percent)) {
                                        closeOutput();
                                        continue entries;
                                    }
                                }
                            }
                            output.flush();
                            writeNewline();
                        } else {
                            closeOutput();
                        }
                    }
                } else {
// Upload a string.
                    value = value.toString();
                    writeBoundary();
                    writeFieldHeader(name);
                    writeNewline();
                    writeNewline();
                    writeLine(value.toString());
                }
            }
        }
        // The closing delimiter is "--" + boundary + "--" followed by CRLF.
        writeBoundary();
        writeLine("--");
        output.close();
        // Reading the response completes the request; the caller gets the server's reply.
        return connection.getInputStream();
    }
}
