package melmerix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files whose names end in one extension,
 * ignoring case; with no extension, folders only.
 */
final class ExtensionFileFilter extends FileFilter {

    private String extension;
    private String description;

    ExtensionFileFilter(String extension, String description) {
        this.extension = extension == null ? null : extension.toLowerCase();
        this.description = description;
    }

    @Override
    public final boolean accept(File file) {
        return file.isDirectory() || extension != null && file.getName().toLowerCase().endsWith(extension);
    }

    @Override
    public final String getDescription() {
        return description;
    }
}
