package melmerix;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * Undo/redo menu entry for one annotation: its type icon and colour swatch side by side, then
 * the caption (author name, or the start of the text).
 */
final class AnnotationMenuItem extends JMenuItem
{

    AnnotationMenuItem(AnnotationPanel panel, ImageIcon typeIcon, ImageIcon colorIcon, String caption)
    {
        super(caption);
        int typeWidth = (null == typeIcon) ? 0 : typeIcon.getIconWidth();
        int colorWidth = (null == colorIcon) ? 0 : colorIcon.getIconWidth();
        int height = Math.max((null == typeIcon) ? 0 : typeIcon.getIconHeight(),
                              (null == colorIcon) ? 0 : colorIcon.getIconHeight());
        if (typeWidth + colorWidth > 0 && height > 0)
        {
            BufferedImage image = new BufferedImage(typeWidth + colorWidth, height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            if (null != typeIcon)
            {
                g.drawImage(typeIcon.getImage(), 0, 0, null);
            }
            if (null != colorIcon)
            {
                g.drawImage(colorIcon.getImage(), typeWidth, 0, null);
            }
            g.dispose();
            setIcon(new ImageIcon(image));
        }
    }
}
