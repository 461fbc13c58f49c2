package melmerix;

import java.awt.Graphics;

import javax.swing.JPanel;

//-------------------------------------------------------------------
//    PaintPanel.java
//
//    Panel whose painting is delegated to its owner.
//-------------------------------------------------------------------

final class PaintPanel extends JPanel {

//-------------------------------------------------------------------
//    Fields
//-------------------------------------------------------------------

    private TextEditorDialog painter;

//-------------------------------------------------------------------
//    PaintPanel constructor.
//
//        painter The owner that paints this panel.
//-------------------------------------------------------------------

    PaintPanel(TextEditorDialog painter) {
        super();
        this.painter = painter;
    }

//-------------------------------------------------------------------
//    paintComponent: Paints the background.
//
//        g The graphics context for this method to draw on.
//-------------------------------------------------------------------

    @Override
    protected final void paintComponent(Graphics g) {
        // super.paintComponent is not called, so the panel does not fill its own background. The
        // painter must cover the whole area.
        painter.paintBackdrop(g);
    }
}
