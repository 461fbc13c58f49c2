/*
 * Reacts only to selected-file changes, previewing names ending in jpg, jpeg, gif or png compared
 * in lower case. Wide images are scaled to 200 pixels with height kept in proportion, e.g. 800x600
 * becomes 200x150. Any other property change, a null file, another name or a read failure clears
 * the icon.
 */
package melmerix;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * Shows a preview of the image file selected in a file chooser.
 */
final class ImagePreviewLabel extends JLabel implements PropertyChangeListener {

	ImagePreviewLabel(UploadDialog dialog) {
		// Five pixels of empty space on the left separate the preview from the chooser.
		this.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
	}

	public final void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
			try {
				File f = (File) e.getNewValue();
				String fileName = ((null == f) ? "" : f.getName().toLowerCase());
				if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")
						|| fileName.endsWith("gif") || fileName.endsWith("png")) {
					// ImageIO.read gives null for an unrecognized format; the resulting exception
					// is caught and the icon cleared below.
					BufferedImage image = ImageIO.read(f);
					Image scaled = image;
					if (image.getWidth() > 200) {
						scaled = image.getScaledInstance(200, -1,
								Image.SCALE_SMOOTH);
					}
					this.setIcon(new ImageIcon(scaled));
					return;
				}
			} catch (Throwable t) {
			}
		}
		this.setIcon(null);
	}
}
