package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * One listener shared by all of AnnotationPanel's controls. It routes each event to the owner's
 * handler for that control, matching the source by identity.
 */
final class EventDispatcher implements ActionListener, ComponentListener {
	
	private AnnotationPanel owner;
	
	EventDispatcher(AnnotationPanel panel) { owner = panel; }
	
	/**
	 * Tests run in order and stop at the first match. A source that matches none is ignored, so a
	 * new control needs its own branch here as well as registration with this listener.
	 */
	public final void actionPerformed(ActionEvent event) {
		if(event.getSource() == owner.ellipseItem) {
			owner.ellipseItemActionPerformed(event);
		} else if(event.getSource() == owner.rectangleItem) {
			owner.rectangleItemActionPerformed(event);
		} else if(event.getSource() == owner.filledEllipseItem) {
			owner.filledEllipseItemActionPerformed(event);
		} else if(event.getSource() == owner.filledRectangleItem) {
			owner.filledRectangleItemActionPerformed(event);
		} else if(event.getSource() == owner.colorItem0) {
			owner.colorItem0ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem1) {
			owner.colorItem1ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem2) {
			owner.colorItem2ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem3) {
			owner.colorItem3ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem4) {
			owner.colorItem4ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem5) {
			owner.colorItem5ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem6) {
			owner.colorItem6ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem7) {
			owner.colorItem7ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem8) {
			owner.colorItem8ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem9) {
			owner.colorItem9ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem10) {
			owner.colorItem10ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem11) {
			owner.colorItem11ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem12) {
			owner.colorItem12ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem13) {
			owner.colorItem13ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem14) {
			owner.colorItem14ActionPerformed(event);
		} else if(event.getSource() == owner.colorItem15) {
			owner.colorItem15ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem1) {
			owner.thicknessItem1ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem2) {
			owner.thicknessItem2ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem3) {
			owner.thicknessItem3ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem4) {
			owner.thicknessItem4ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem5) {
			owner.thicknessItem5ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem6) {
			owner.thicknessItem6ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem7) {
			owner.thicknessItem7ActionPerformed(event);
		} else if(event.getSource() == owner.thicknessItem8) {
			owner.thicknessItem8ActionPerformed(event);
		} else if(event.getSource() == owner.screencastAreaItem) {
			owner.screencastAreaItemActionPerformed(event);
		} else if(event.getSource() == owner.screencastWindowItem) {
			owner.screencastWindowItemActionPerformed(event);
		} else if(event.getSource() == owner.clearButton) {
			owner.clearButtonActionPerformed(event);
		} else if(event.getSource() == owner.openButton) {
			owner.openButtonActionPerformed(event);
		} else if(event.getSource() == owner.copyButton) {
			owner.copyButtonActionPerformed(event);
		} else if(event.getSource() == owner.pasteButton) {
			owner.pasteButtonActionPerformed(event);
		} else if(event.getSource() == owner.saveButton) {
			owner.saveButtonActionPerformed(event);
		} else if(event.getSource() == owner.snapshotButton) {
			owner.snapshotButtonActionPerformed(event);
		} else if(event.getSource() == owner.screencastToggle) {
			owner.screencastToggleActionPerformed(event);
		} else if(event.getSource() == owner.screencastMenuButton) {
			owner.screencastMenuButtonActionPerformed(event);
		} else if(event.getSource() == owner.presentationButton) {
			owner.presentationButtonActionPerformed(event);
		} else if(event.getSource() == owner.cachedMenuButton) {
			owner.cachedMenuButtonActionPerformed(event);
		} else if(event.getSource() == owner.prevSlideButton) {
			owner.prevSlideButtonActionPerformed(event);
		} else if(event.getSource() == owner.jumpSlideButton) {
			owner.jumpSlideButtonActionPerformed(event);
		} else if(event.getSource() == owner.nextSlideButton) {
			owner.nextSlideButtonActionPerformed(event);
		} else if(event.getSource() == owner.undoButton) {
			owner.undoButtonActionPerformed(event);
		} else if(event.getSource() == owner.selectiveUndoButton) {
			owner.selectiveUndoButtonActionPerformed(event);
		} else if(event.getSource() == owner.redoButton) {
			owner.redoButtonActionPerformed(event);
		} else if(event.getSource() == owner.selectiveRedoButton) {
			owner.selectiveRedoButtonActionPerformed(event);
		} else if(event.getSource() == owner.thicknessButton) {
			owner.thicknessButtonActionPerformed(event);
		} else if(event.getSource() == owner.colorButton) {
			owner.colorButtonActionPerformed(event);
		} else if(event.getSource() == owner.laserToggle) {
			owner.laserToggleActionPerformed(event);
		} else if(event.getSource() == owner.checkmarkToggle) {
			owner.checkmarkToggleActionPerformed(event);
		} else if(event.getSource() == owner.pencilToggle) {
			owner.pencilToggleActionPerformed(event);
		} else if(event.getSource() == owner.highlightToggle) {
			owner.highlightToggleActionPerformed(event);
		} else if(event.getSource() == owner.lineToggle) {
			owner.lineToggleActionPerformed(event);
		} else if(event.getSource() == owner.shapeToggle) {
			owner.shapeToggleActionPerformed(event);
		} else if(event.getSource() == owner.shapeMenuButton) {
			owner.shapeMenuButtonActionPerformed(event);
		} else if(event.getSource() == owner.textToggle) {
			owner.textToggleActionPerformed(event);
		} else if(event.getSource() == owner.toggleAnnotationsButton) {
			owner.toggleAnnotationsButtonActionPerformed(event);
		}
	}
	
	/**
	 * Only shown events are used. Hidden, moved and resized are required by ComponentListener and
	 * do nothing.
	 */
	public final void componentHidden(ComponentEvent event) {
	}
	
	public final void componentMoved(ComponentEvent event) {
	}
	
	public final void componentResized(ComponentEvent event) {
	}

	public final void componentShown(ComponentEvent event) {
		// Shown events from any component other than the owner panel are ignored.
		if(event.getSource() == owner) {
			owner.formComponentShown(event);
		}
	}
	
}
