/*
 * Decides which files the upload dialog's chooser lists, using the dialog's current mode to pick
 * the size limit, the extension list and the description.
 */
package melmerix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class UploadFileFilter extends FileFilter {
  private UploadDialog dialog;

  public UploadFileFilter(UploadDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final boolean accept(File paramFile)  {
   if (paramFile != null) {
      // Directories always pass, so the chooser can still navigate into them; mode 0 skips the
      // size check below.
      if (paramFile.isDirectory()) {
        return true;
      }
      if ((0 != this.dialog.mode) && (paramFile.length() > UploadDialog.maxFileSizes[this.dialog.mode])) {
        return false;
      }
      String str = paramFile.getName();
      int mode = this.dialog.mode;
      // The name is lowercased before matching, so an extension entry matches only if it is
      // written in lower case.
      str = str.toLowerCase();
      for (int i = 0; i < UploadDialog.filterExtensions[mode].length; ++i) {
        if (str.endsWith(UploadDialog.filterExtensions[mode][i])) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  @Override
  public final String getDescription() {
    return melmeRix.getString(UploadDialog.filterKeys[this.dialog.mode]);
  }
}
