package melmerix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

//-----------------------------------------------------------
//    EmoticonDialog.java
//
//    Dialog for choosing an emoticon.
//-----------------------------------------------------------

//-----------------------------------------------------------
//    EmoticonDialog constructor
//
//        host The ChatPanel instance which invoked this dialog.
//-----------------------------------------------------------

public final class EmoticonDialog extends JDialog implements FocusListener {

    JTabbedPane tabbedPane = new JTabbedPane();
    JComponent panel1;
    JComponent panel2;
    JComponent panel3;
    Rectangle dialogSize = new Rectangle();
    private Rectangle gridBounds = new Rectangle();
    int hoverIndex = -1;

    private EmoticonLoader emoticonSource;
    private int iconWidth;
    final int cellSize;
    /**
     * Static, so every dialog shares these ranges. Each constructor's initRange replaces them.
     */
    static final Range[] ranges = new Range[3];
    private IconStrip iconSource;
    private String[] tooltips;
    public ChatPanel host;
    CellPanel[] cellPanels;
  Graphics graphics;

    public EmoticonDialog(ChatPanel host) {
        // No owner frame and not modal; focusLost below is what closes it.
        super((Frame)null, false);
        setTitle("Select Emoticon");
        setBackground(Color.white);
        setResizable(false);
        setUndecorated(true);
        addMouseMotionListener(new HoverAdapter(this));
        addKeyListener(new EscapeKeyAdapter(this));
        addMouseListener(new PressAdapter(this));
        pack();
        addFocusListener(this);
        this.host = host;
        this.emoticonSource = host.emoticonSet;
        // Each cell is the first icon's width plus 4: paintCell draws the icon 2 pixels in and the
        // border on the cell edge. For example, a 20-pixel icon gives 24-pixel cells.
        this.iconWidth = emoticonSource.icons.getFrame(0).getIconWidth();
        emoticonSource.icons.getFrame(0).getIconHeight();
        this.cellSize = iconWidth + 4;
        iconSource = emoticonSource.icons;


		// Must run after iconSource is set, because it scans its frames.
		initRange();

        tooltips = emoticonSource.labels;
        cellPanels = new CellPanel[3];
        for(int i = 0 ; i < 3; i++){
            cellPanels[i] = new CellPanel(this, i);
            cellPanels[i].setBackground(new Color(255, 255, 255));
            cellPanels[i].setOpaque(true);
            cellPanels[i].setFocusable(true);
            cellPanels[i].addMouseMotionListener(new HoverAdapter(this));
            cellPanels[i].addMouseListener(new PressAdapter(this));
        }

                panel1 = makePanel(cellPanels[0]);
                panel2 = makePanel(cellPanels[1]);
                panel3 = makePanel(cellPanels[2]);

                tabbedPane.addTab(melmeRix.getString("Classic"), null, panel1, null);
                tabbedPane.addTab(melmeRix.getString("New"), null, panel2, null);
                tabbedPane.addTab(melmeRix.getString("Animated"), null, panel3, null);

               this.setLayout(new BorderLayout());
               add(tabbedPane, BorderLayout.CENTER);
            // Rows of ten, rounded up, from the first tab's inclusive end index only. An end index
            // of 45 is 46 icons: 4 full rows plus a remainder, so 5 rows.
            int rows = (ranges[0].getEndindex() + 1) / 10;
            if ((ranges[0].getEndindex() + 1) % 10 != 0) {
              rows++;
            }
            // With 24-pixel cells the width is 8 + 240 = 248. gridBounds takes the 8 and 40
            // margins back out and starts at 2,2, the origin paintCell uses.
            this.dialogSize.width = 8 + this.cellSize * 10;
            this.dialogSize.height = 40 + this.cellSize * rows;
        gridBounds.setBounds(2, 2, dialogSize.width - 8, dialogSize.height - 40);

  }

	public Range[] getRanges() {
		return ranges;
	}

	/**
	 * Splits the frames into three tabs by the file-name prefix after the last '/': t1_, t2_, t3_.
	 * Frames must be grouped by prefix in that order. A start of -1 is treated as not yet seen,
	 * and null frames are skipped.
	 */
	private final void initRange(){
		ranges[0] = new Range();
		ranges[1] = new Range();
		ranges[2] = new Range();
		ImageIcon icon = null;
		String str = null;
		for(int i = 0; i < iconSource.frameCount(); i++){
			icon = iconSource.getFrame(i);
			if(icon != null){
				str= icon.getDescription();
				str = str.substring(str.lastIndexOf("/") + 1);
				// Only the first frame of each prefix matters: it ends the previous range and
				// starts the next.
				if(str.startsWith("t1_") && ranges[0].getStartindex() == -1){
					ranges[0].setStartindex(i);
				}else{
					if(str.startsWith("t2_") && ranges[1].getStartindex() == -1){
						ranges[0].setEndindex(i-1);
						ranges[1].setStartindex(i);
					}else{
						if(str.startsWith("t3_") && ranges[2].getStartindex() == -1){
							ranges[1].setEndindex(i-1);
							ranges[2].setStartindex(i);
							// The third range runs to the last frame, whatever its names.
							ranges[2].setEndindex(iconSource.frameCount() - 1);
						}
					}
				}
			}
		}
	}

//-----------------------------------------------------------
//    paintCell: Draw the image for a grid cell.
//
//        g      The graphics context to use.
//        index  The index of the image to draw within the element images. The
//               index is relative to the first icon in the grid.
//        clear  true to clear the cell before drawing the image.
//        border true to draw a border around the image.
//        offset The index of the first icon of the current tab.
//-----------------------------------------------------------

    final void paintCell(Graphics g, int index, boolean clear, boolean border, int offset) {
        // Cells run ten per row from the 2,2 origin. With 24-pixel cells, index 13 is column 3,
        // row 1, at x=74, y=26.
        int x = 2 + cellSize * (index % 10);
        int y = 2 + cellSize * (index / 10);
        if (clear) {
            g.setColor(Color.WHITE);
            g.fillRect(x, y, cellSize, cellSize);
        }
        iconSource.getFrame(index + offset).paintIcon(EmoticonDialog.this, g, x + 2, y + 2);
        // Drawn at size cellSize - 1 so the outline stays inside the cell and clearing the cell
        // removes it.
        if (border) {
            g.setColor(Color.BLUE);
            g.drawRect(x, y, cellSize - 1, cellSize - 1);
        }
    }

//-----------------------------------------------------------
//    dismiss: Hide the dialog and disable hover highlighting.
//-----------------------------------------------------------

    final void dismiss() {
        // Resetting first means the next hover after reopening does not try to unhighlight a stale
        // cell.
        hoverIndex = -1;
        setVisible(false);
    }

//-----------------------------------------------------------
//    focusGained: Do nothing if focus is gained.
//    focusLost:   Hide the dialog if focus is lost.
//
//        focusEvent For focus events.
//-----------------------------------------------------------

    @Override
    public final void focusGained(FocusEvent focusEvent) {
    }
    @Override
    public final void focusLost(FocusEvent focusEvent) {
        // Clicking anywhere outside the dialog closes it.
        dismiss();
    }

//-----------------------------------------------------------
//    updateHover: Process a mouse move or mouse drag event. If the cursor has moved
//    to a different cell, remove the blue box from the previous cell and add one to
//    the cell under the cursor. The dialog has MouseMotionListener and MouseListener
//    wrappers which call this method.
//
//        dialog The dialog container.
//        event  The mouse motion event ("hover").
//-----------------------------------------------------------

    static void updateHover(EmoticonDialog dialog, MouseEvent event) {
        // The index is relative to the current tab's first icon; -1 means no cell.
        int index = -1;
        if (dialog.gridBounds.contains(event.getPoint())) {
            int x = event.getX() - 2;
            int y = event.getY() - 2;
            int col = x / dialog.cellSize;
            // Clicks past the tenth column map to no cell.
            if (col < 10) {
                index = x / dialog.cellSize + (y / dialog.cellSize) * 10;
            }
            // Cells past the tab's last icon count as empty space.
            if (index > ranges[dialog.tabbedPane.getSelectedIndex()].getEndindex() -
            		ranges[dialog.tabbedPane.getSelectedIndex()].getStartindex()) {
              index = -1;
            }
        }
        if (index != dialog.hoverIndex) {
            Graphics g = dialog.graphics;
            // A cell hovered on another tab may lie past this tab's last icon; it is not repainted.
            if (dialog.hoverIndex != -1 && dialog.hoverIndex <= ranges[dialog.tabbedPane.getSelectedIndex()].getEndindex()
                    - ranges[dialog.tabbedPane.getSelectedIndex()].getStartindex()) {
                // Repainting with clear erases the previous blue border.
                dialog.paintCell(g, dialog.hoverIndex, true, false, ranges[dialog.tabbedPane.getSelectedIndex()].getStartindex());
            }
            dialog.hoverIndex = index;
            if (dialog.hoverIndex < 0) {
                 dialog.cellPanels[dialog.tabbedPane.getSelectedIndex()].setToolTipText(null);
            } else {
                dialog.paintCell(g, dialog.hoverIndex, false, true, ranges[dialog.tabbedPane.getSelectedIndex()].getStartindex());
        		// Tooltips are indexed by absolute frame number, hence adding the tab start.
        		dialog.cellPanels[dialog.tabbedPane.getSelectedIndex()].setToolTipText(dialog.tooltips[dialog.hoverIndex + ranges[dialog 
				             .tabbedPane.getSelectedIndex()].getStartindex()]);
           }
      }
    }

//-----------------------------------------------------------
//    selectCell: Process a mouse click. Insert the emoticon that was clicked on
//    into the text and hide the dialog.
//
//        dialog The dialog container.
//        me     The mouse click event.
//-----------------------------------------------------------

    static void selectCell(EmoticonDialog dialog, MouseEvent me) {
        if (dialog.hoverIndex >= 0) { // Only a hovered cell can be selected.
            // Converted to an absolute frame index before it is passed on.
            dialog.hoverIndex += ranges[dialog.tabbedPane.getSelectedIndex()].getStartindex();
            dialog.setVisible(false);
            int index = dialog.hoverIndex;
            ChatPanel host = dialog.host;
            host.inputArea.insertEmoticon(index);
            // The refresh is queued to run after the current mouse event has been processed.
            SwingUtilities.invokeLater(host.focusInputTask);
        }
        // Runs whether or not a cell was hit, resetting hoverIndex to -1.
        dialog.dismiss();
    }

protected JComponent makePanel(CellPanel cellPanel) {
  return (cellPanel);
}

}
