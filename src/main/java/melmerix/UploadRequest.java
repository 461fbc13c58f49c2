package melmerix;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.prefs.Preferences;

//-----------------------------------------------------------
//    UploadRequest.java
//
//    Stores data recorded in the file and memory caches.
//-----------------------------------------------------------

final class UploadRequest {

//-----------------------------------------------------------
//    Fields
//-----------------------------------------------------------

    public URL url;
    public Preferences prefs;
    public String cacheKey;
    public String description;
    public File file;
    public HashMap properties;
    public int replyLength;
    public byte[] data;
    public String reply;
    public boolean cached;
    public boolean visible;
    public boolean converting;
    public boolean cancelled;
    int index;

    /**
     * Plain holder of fields. The constructor keeps nothing from its UploadDialog argument.
     */
    UploadRequest(UploadDialog outer) { }
}
