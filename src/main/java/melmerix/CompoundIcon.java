package melmerix;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * One or two icons side by side, vertically centred. A null icon takes no room.
 */
final class CompoundIcon implements Icon {

    private Icon first;
    private Icon second;

    CompoundIcon(Icon icon) {
        this(icon, null);
    }

    CompoundIcon(Icon first, Icon second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final int getIconWidth() {
        return (first == null ? 0 : first.getIconWidth()) + (second == null ? 0 : second.getIconWidth());
    }

    @Override
    public final int getIconHeight() {
        return Math.max(first == null ? 0 : first.getIconHeight(), second == null ? 0 : second.getIconHeight());
    }

    @Override
    public final void paintIcon(Component c, Graphics g, int x, int y) {
        int height = getIconHeight();
        if (first != null) {
            first.paintIcon(c, g, x, y + (height - first.getIconHeight()) / 2);
            x += first.getIconWidth();
        }
        if (second != null) {
            second.paintIcon(c, g, x, y + (height - second.getIconHeight()) / 2);
        }
    }
}
