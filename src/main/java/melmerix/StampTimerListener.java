/*
 * Each action event it receives calls advanceHoverStamp on the AnnotationPanel given at
 * construction, without reading the event.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StampTimerListener implements ActionListener {
	private AnnotationPanel	target;

	StampTimerListener(AnnotationPanel target) {
		this.target = target;
	}

	public final void actionPerformed(ActionEvent e) {
		target.advanceHoverStamp();
	}
}
