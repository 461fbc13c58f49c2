package melmerix;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Takes an image file or an image dropped on the whiteboard, the work tabs or the browser and
 * opens it on the whiteboard, as Paste does.
 */
final class ClipboardTransferHandler extends TransferHandler
{

    AnnotationPanel panel;

    ClipboardTransferHandler(AnnotationPanel panel)
    {
        this.panel = panel;
    }

    // Accept files and images while images may be loaded.
    public final boolean canImport(TransferSupport support)
    {
        return panel.sessionActive
                && (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    || support.isDataFlavorSupported(DataFlavor.imageFlavor));
    }

    // Open the first readable image file, or else the image.
    public final boolean importData(TransferSupport support)
    {
        if (!canImport(support))
        {
            return false;
        }
        try
        {
            Transferable t = support.getTransferable();
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                File file = panel.findReadableImageFile(
                        AnnotationPanel.castToList(t.getTransferData(DataFlavor.javaFileListFlavor)));
                if (null != file)
                {
                    SwingUtilities.invokeLater(new FileOpenRunnable(this, file));
                    return true;
                }
            }
            if (t.isDataFlavorSupported(DataFlavor.imageFlavor))
            {
                panel.openImage((Image) t.getTransferData(DataFlavor.imageFlavor));
                return true;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
