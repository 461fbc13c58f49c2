package melmerix;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class CanvasMotionListener extends MouseMotionAdapter {
	private AnnotationPanel	target;

	CanvasMotionListener(AnnotationPanel target) {
		this.target = target;
	}

	@Override
	public final void mouseDragged(MouseEvent e) {
		// A drag extends the stroke; the laser pointer follows it as well.
		target.continueStroke(e.getX(), e.getY());
		target.updateCursor(e.getX(), e.getY());
	}

	@Override
	public final void mouseMoved(MouseEvent e) {
		target.updateCursor(e.getX(), e.getY());
	}
}
