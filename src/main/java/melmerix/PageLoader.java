package melmerix;

import java.io.InputStream;

import javax.swing.SwingUtilities;

/**
 * Background thread that runs one request through the store and reports progress codes to the UI
 * through accepts: 1001 when done, 1002 when polling starts, -1 on failure.
 */
final class PageLoader extends Thread implements IndexFilter {
  final UploadDialog store;
  ModuleInfo request;

  public PageLoader(UploadDialog store, ModuleInfo request)
  {
    super();
    this.store = store;
    this.request = request;
  }

  /**
   * Polls until the reply is final or the request is locked; if it ends without an 'H' or 'h'
   * reply and is not locked, -1 is reported.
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

    while ((updating) && (!this.request.locked)) {
      if (tick == 0)
      {
        updating = false;
        char ch = '\000';

        // The count from fetchUrl is stored as the number of valid bytes in data; only a positive
        // count is examined.
        this.request.priority = UploadDialog.fetchUrl(this.request.label, this.request.data);
        if (this.request.priority > 0)
        {
          ch = (char)this.request.data[0];
          switch (ch) {
          case 'H':
          case 'h':
            try
            {
              String tmpLabel = new String(this.request.data, 0, this.request.priority, "utf-8");
              this.request.label = tmpLabel;

              this.request.prefs.put("u", this.request.label);
              accepts(1001);
              this.request.modified = false;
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

      if ((updating) && (!this.request.locked)) {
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

    if ((!inUpdate) && (!this.request.locked)) {
      accepts(-1);
    }
  }

  public final void run() {
    try {
      this.store.checkCache(this.request);

      // An enabled request needs no upload and is reported done at once.
      if (this.request.enabled) {
        accepts(1001);
      }
      else if (this.request.modified) {
        pollCache();
      }
      else {
        MultipartUploader wr = new MultipartUploader(this.request.url, this);

        if (this.request.visible) {
          wr.setHeader("iv-replace", this.request.description);
        }

        InputStream input = wr.upload(this.request.properties);

        this.request.priority = 0;
        if (null == this.request.data)
        {
          this.request.data = new byte[8192];
        }

        int n = -1;

        // Accumulates the reply in data until the end or a full buffer; priority ends as the byte count.
        try {
          while ((n = input.read(this.request.data, this.request.priority, this.request.data.length - this.request.priority)) > 0) {
            this.request.priority += n;
          }
        } finally {
          input.close();
        }

        this.request.label = new String(this.request.data, 0, this.request.priority, "utf-8");

        if (null == this.request.prefs) {
          this.request.prefs = this.store.prefs.node(this.request.title);
        }

        this.request.prefs.putLong("t", this.request.file.lastModified());
        this.request.prefs.put("u", this.request.label);

        // The marker must appear after the first character; at position 0 it does not count.
        if (this.request.label.indexOf("checkppt2") > 0) {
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
   * Posts the code to the event thread unless the request is locked, and returns whether it was
   * posted.
   */
  public final boolean accepts(int index) {
    if (this.request.locked) {
      return false;
    }

    SwingUtilities.invokeLater(new IndexedTask(this, index));

    return true;
  }
}
