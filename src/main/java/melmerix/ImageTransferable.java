package melmerix;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Exposes image data to clipboard listeners.
 */
final class ImageTransferable implements Transferable {

    // Image used to fulfill transfer requests.
    private Image image;

    /**
     * Creates a new transferable backed by the supplied image.
     *
     * @param panel unused
     * @param image image returned to consumers
     */
    ImageTransferable(AnnotationPanel panel, Image image) {
        // Only the reference is kept, so later drawing on the image shows in any transfer.
        this.image = image;
    }

    /**
     * Returns the image for a requested flavor.
     *
     * @param flavor data flavor supplied by the caller
     * @return image when supported
     * @exception UnsupportedFlavorException thrown when the flavor is not
     * {@link DataFlavor#imageFlavor}
     */
    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Only the plain image flavor is served; any other request throws.
        if (!flavor.equals(DataFlavor.imageFlavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return this.image;
    }

    /**
     * Advertises supported flavors.
     *
     * @return array containing {@link DataFlavor#imageFlavor}
     */
    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    /**
     * Indicates whether a flavor is handled.
     *
     * @param flavor requested flavor
     * @return {@code true} when the flavor equals image flavor
     */
    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        // Matches getTransferData, so a flavor reported as supported never throws there.
        return flavor.equals(DataFlavor.imageFlavor);
    }
}
