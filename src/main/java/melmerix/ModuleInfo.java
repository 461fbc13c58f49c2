package melmerix;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.prefs.Preferences;

//-----------------------------------------------------------
//    ModuleInfo.java
//
//    Stores data recorded in the file and memory caches.
//-----------------------------------------------------------

final class ModuleInfo {

//-----------------------------------------------------------
//    Fields
//-----------------------------------------------------------

    public URL url;
    public Preferences prefs;
    public String title;
    public String description;
    public File file;
    public HashMap properties;
    public int priority;
    public byte[] data;
    public String label;
    public boolean enabled;
    public boolean visible;
    public boolean modified;
    public boolean locked;
    int index;

    /**
     * Plain holder of fields. The constructor keeps nothing from its UploadDialog argument.
     */
    ModuleInfo(UploadDialog outer) { }
}
