/*
 * Paints an AnnotationPanel's image, its in-progress stroke and a highlighted stamp, all from
 * state held by that model. Nothing is drawn until the model's annotatedImage exists. When
 * annotations are off, only the base image shows. All three size queries return the model's
 * canvasSize, which fixes the component's size.
 */
package melmerix;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public final class ImageCanvas extends JComponent {

    private AnnotationPanel model;

    protected ImageCanvas(AnnotationPanel model) {
        super();
        this.model = model;
    }

    @Override
    protected final void paintComponent(Graphics g) {
        final Graphics2D g2d = (Graphics2D) g;
        if (null != this.model.annotatedImage) {
            // Shows the annotated image only when annotations are on, and the plain base image
            // otherwise.
            g.drawImage(this.model.annotationsOn ? this.model.annotatedImage : this.model.baseImage, 0, 0, null);
            // The draft is drawn only when annotating is allowed and a stroke is in progress.
            if (this.model.canAnnotate && this.model.annotationsOn && 0 != this.model.draft.type) {
                this.model.draft.draw(g2d);
            }
            // The hovered stamp gets a translucent fill in its own color and an outline in color
            // 0. Subtracting 1 from the width and height keeps the oval inside its bounds.
            if (null != this.model.hoverStamp && this.model.annotationsOn) {
                g2d.setStroke(this.model.strokes[1]);
                g.setColor(this.model.translucentColors[this.model.hoverStamp.colorIndex]);
                g.fillOval(this.model.hoverStamp.bounds.x, this.model.hoverStamp.bounds.y, this.model.hoverStamp.bounds.width - 1, this.model.hoverStamp.bounds.height - 1);
                g.setColor(this.model.translucentColors[0]);
                g.drawOval(this.model.hoverStamp.bounds.x, this.model.hoverStamp.bounds.y, this.model.hoverStamp.bounds.width - 1, this.model.hoverStamp.bounds.height - 1);
            }
        }
    }

    @Override
    public final Dimension getPreferredSize() {
        return this.model.canvasSize;
    }

    @Override
    public final Dimension getMinimumSize() {
        return this.model.canvasSize;
    }

    @Override
    public final Dimension getMaximumSize() {
        return this.model.canvasSize;
    }
}
