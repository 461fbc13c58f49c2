package melmerix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders, and files with the given extension if there is one. A null extension shows
 * folders only.
 */
final class FolderFilter extends FileFilter {
    private String extension;
    private String description;

    FolderFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    public final boolean accept(File file) {
        return file.isDirectory()
                || extension != null && file.getName().toLowerCase().endsWith("." + extension);
    }

    public final String getDescription() {
        return description;
    }
}
