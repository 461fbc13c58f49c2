/*
 * Routes mouse events of an AnnotationPanel: clicks go to handleTextClick with position and click
 * count, presses start a stroke at the press point, releases call endStroke.
 */
package melmerix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseHandler extends MouseAdapter {
	private AnnotationPanel	target;

	MouseHandler(AnnotationPanel target) {
		this.target = target;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
		target.handleTextClick(e.getX(), e.getY(), e.getClickCount());
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		target.beginStroke(e.getX(), e.getY());
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		target.endStroke();
	}
}
