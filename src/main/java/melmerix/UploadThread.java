package melmerix;

import java.io.InputStream;

import javax.swing.SwingUtilities;

/**
 * Background thread that runs one request through the dialog and reports progress codes to the UI
 * through accepts: 1001 when done, 1002 when polling starts, -1 on failure.
 */
final class UploadThread extends Thread implements ProgressListener {
  final UploadDialog dialog;
  UploadRequest request;

  public UploadThread(UploadDialog dialog, UploadRequest request)
  {
    super();
    this.dialog = dialog;
    this.request = request;
  }

  /**
   * Polls until the reply is final or the request is cancelled; if it ends without an 'H' or 'h'
   * reply and is not cancelled, -1 is reported.
   */
  private void pollCache() {
    accepts(1002);
    if (null == this.request.data)
    {
      this.request.data = new byte[8192];
    }

    int tick = 0;

    boolean inUpdate = false;

    boolean updating = true;

    while ((updating) && (!this.request.cancelled)) {
      if (tick == 0)
      {
        updating = false;
        char ch = '\000';

        // The count from fetchUrl is stored as the number of valid bytes in data; only a positive
        // count is examined.
        this.request.replyLength = UploadDialog.fetchUrl(this.request.reply, this.request.data);
        if (this.request.replyLength > 0)
        {
          ch = (char)this.request.data[0];
          switch (ch) {
          case 'H':
          case 'h':
            try
            {
              this.request.reply = new String(this.request.data, 0, this.request.replyLength, "utf-8");

              this.request.prefs.put("u", this.request.reply);
              accepts(1001);
              this.request.converting = false;
              inUpdate = true;
            }
            catch (Throwable ex) {
              ex.printStackTrace();
            }
            break;
          // a reply starting with '2' or '3' is not final yet; keep polling
          case '2':
          case '3':
            updating = true;
          }

        }

      }

      if ((updating) && (!this.request.cancelled)) {
        // A fetch happens only when tick wraps back to 0, about every 1001 sleeps of 10 ms
        // (roughly 10 s); the tick values in between go out as progress.
        tick++; if (tick > 1000) {
          tick = 0;
        }

        accepts(tick);

        int sleep = 10;
        try
        {
          Thread.sleep(sleep);
        }
        catch (Throwable ex)
        {
        }
      }

    }

    if ((!inUpdate) && (!this.request.cancelled)) {
      accepts(-1);
    }
  }

  public final void run() {
    try {
      this.dialog.checkCache(this.request);

      // A cached request needs no upload and is reported done at once.
      if (this.request.cached) {
        accepts(1001);
      }
      else if (this.request.converting) {
        pollCache();
      }
      else {
        MultipartUploader wr = new MultipartUploader(this.request.url, this);

        if (this.request.visible) {
          wr.setHeader("iv-replace", this.request.description);
        }

        InputStream input = wr.upload(this.request.properties);

        this.request.replyLength = 0;
        if (null == this.request.data)
        {
          this.request.data = new byte[8192];
        }

        int n = -1;

        // Accumulates the reply in data until the end or a full buffer; replyLength ends as the byte count.
        try {
          while ((n = input.read(this.request.data, this.request.replyLength, this.request.data.length - this.request.replyLength)) > 0) {
            this.request.replyLength += n;
          }
        } finally {
          input.close();
        }

        this.request.reply = new String(this.request.data, 0, this.request.replyLength, "utf-8");

        if (null == this.request.prefs) {
          this.request.prefs = this.dialog.prefs.node(this.request.cacheKey);
        }

        this.request.prefs.putLong("t", this.request.file.lastModified());
        this.request.prefs.put("u", this.request.reply);

        // The marker must appear after the first character; at position 0 it does not count.
        if (this.request.reply.indexOf("checkppt2") > 0) {
          pollCache();
        }
        else
          accepts(1001);
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      accepts(-1);
    }
  }

  /**
   * Posts the code to the event thread unless the request is cancelled, and returns whether it was
   * posted.
   */
  public final boolean accepts(int index) {
    if (this.request.cancelled) {
      return false;
    }

    SwingUtilities.invokeLater(new ProgressTask(this, index));

    return true;
  }
}
