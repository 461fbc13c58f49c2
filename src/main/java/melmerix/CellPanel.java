package melmerix;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The grid of one emoticon tab. It paints every icon of its range, ten per row.
 */
final class CellPanel extends JPanel {

    private EmoticonDialog dialog;
    private int tab;

    CellPanel(EmoticonDialog dialog, int tab) {
        this.dialog = dialog;
        this.tab = tab;
    }

    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        Range range = EmoticonDialog.ranges[tab];
        int start = range.getStartindex();
        // A tab without frames stays empty.
        if (start < 0) {
            return;
        }
        for (int k = 0; k <= range.getEndindex() - start; k++) {
            dialog.paintCell(g, k, false, false, start);
        }
    }
}
