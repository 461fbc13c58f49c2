/*
 * Routes action and component events from one AnnotationPanel's menu items, buttons and toggles to
 * the matching static handler on AnnotationPanel, passing the panel and the event along. One
 * instance serves as both listener kinds, so the same object can be registered on each control and
 * on the panel itself. Routing compares the event source by reference against the panel's control
 * fields, so those fields must already hold the registered components when events arrive. An
 * action whose source matches none of the fields is dropped without effect.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

final class EventDispatcher implements ActionListener, ComponentListener {
	
	/**
	 * Panel whose control fields are compared against, and which each handler receives as its
	 * first argument.
	 */
	private AnnotationPanel owner;
	
	EventDispatcher(AnnotationPanel panel) { owner = panel; }
	
	/**
	 * Tests the source against each control field in a fixed order and calls only the first
	 * matching handler. Comparison is by reference, so two different components with equal state
	 * never match each other, and if two fields held the same component only the earlier branch
	 * would run.
	 */
	public final void actionPerformed(ActionEvent event) {
		if(event.getSource() == owner.ellipseItem) {
			AnnotationPanel.onEllipseItem(owner, event);
		} else if(event.getSource() == owner.rectangleItem) {
			AnnotationPanel.onRectangleItem(owner, event);
		} else if(event.getSource() == owner.filledEllipseItem) {
			AnnotationPanel.onFilledEllipseItem(owner, event);
		} else if(event.getSource() == owner.filledRectangleItem) {
			AnnotationPanel.onFilledRectangleItem(owner, event);
		} else if(event.getSource() == owner.colorItem0) {
			AnnotationPanel.onColorItem0(owner, event);
		} else if(event.getSource() == owner.colorItem1) {
			AnnotationPanel.onColorItem1(owner, event);
		} else if(event.getSource() == owner.colorItem2) {
			AnnotationPanel.onColorItem2(owner, event);
		} else if(event.getSource() == owner.colorItem3) {
			AnnotationPanel.onColorItem3(owner, event);
		} else if(event.getSource() == owner.colorItem4) {
			AnnotationPanel.onColorItem4(owner, event);
		} else if(event.getSource() == owner.colorItem5) {
			AnnotationPanel.onColorItem5(owner, event);
		} else if(event.getSource() == owner.colorItem6) {
			AnnotationPanel.onColorItem6(owner, event);
		} else if(event.getSource() == owner.colorItem7) {
			AnnotationPanel.onColorItem7(owner, event);
		} else if(event.getSource() == owner.colorItem8) {
			AnnotationPanel.onColorItem8(owner, event);
		} else if(event.getSource() == owner.colorItem9) {
			AnnotationPanel.onColorItem9(owner, event);
		} else if(event.getSource() == owner.colorItem10) {
			AnnotationPanel.onColorItem10(owner, event);
		} else if(event.getSource() == owner.colorItem11) {
			AnnotationPanel.onColorItem11(owner, event);
		} else if(event.getSource() == owner.colorItem12) {
			AnnotationPanel.onColorItem12(owner, event);
		} else if(event.getSource() == owner.colorItem13) {
			AnnotationPanel.onColorItem13(owner, event);
		} else if(event.getSource() == owner.colorItem14) {
			AnnotationPanel.onColorItem14(owner, event);
		} else if(event.getSource() == owner.colorItem15) {
			AnnotationPanel.onColorItem15(owner, event);
		} else if(event.getSource() == owner.thicknessItem1) {
			AnnotationPanel.onThicknessItem1(owner, event);
		} else if(event.getSource() == owner.thicknessItem2) {
			AnnotationPanel.onThicknessItem2(owner, event);
		} else if(event.getSource() == owner.thicknessItem3) {
			AnnotationPanel.onThicknessItem3(owner, event);
		} else if(event.getSource() == owner.thicknessItem4) {
			AnnotationPanel.onThicknessItem4(owner, event);
		} else if(event.getSource() == owner.thicknessItem5) {
			AnnotationPanel.onThicknessItem5(owner, event);
		} else if(event.getSource() == owner.thicknessItem6) {
			AnnotationPanel.onThicknessItem6(owner, event);
		} else if(event.getSource() == owner.thicknessItem7) {
			AnnotationPanel.onThicknessItem7(owner, event);
		} else if(event.getSource() == owner.thicknessItem8) {
			AnnotationPanel.onThicknessItem8(owner, event);
		} else if(event.getSource() == owner.screencastAreaItem) {
			AnnotationPanel.onScreencastAreaItem(owner, event);
		} else if(event.getSource() == owner.screencastWindowItem) {
			AnnotationPanel.onScreencastWindowItem(owner, event);
		} else if(event.getSource() == owner.clearButton) {
			AnnotationPanel.onClearButton(owner, event);
		} else if(event.getSource() == owner.openButton) {
			AnnotationPanel.onOpenButton(owner, event);
		} else if(event.getSource() == owner.copyButton) {
			AnnotationPanel.onCopyButton(owner, event);
		} else if(event.getSource() == owner.pasteButton) {
			AnnotationPanel.onPasteButton(owner, event);
		} else if(event.getSource() == owner.saveButton) {
			AnnotationPanel.onSaveButton(owner, event);
		} else if(event.getSource() == owner.snapshotButton) {
			AnnotationPanel.onSnapshotButton(owner, event);
		} else if(event.getSource() == owner.screencastToggle) {
			AnnotationPanel.onScreencastToggle(owner, event);
		} else if(event.getSource() == owner.screencastMenuButton) {
			AnnotationPanel.onScreencastMenuButton(owner, event);
		} else if(event.getSource() == owner.presentationButton) {
			AnnotationPanel.onPresentationButton(owner, event);
		} else if(event.getSource() == owner.cachedMenuButton) {
			AnnotationPanel.onCachedMenuButton(owner, event);
		} else if(event.getSource() == owner.prevSlideButton) {
			AnnotationPanel.onPrevSlideButton(owner, event);
		} else if(event.getSource() == owner.jumpSlideButton) {
			AnnotationPanel.onJumpSlideButton(owner, event);
		} else if(event.getSource() == owner.nextSlideButton) {
			AnnotationPanel.onNextSlideButton(owner, event);
		} else if(event.getSource() == owner.undoButton) {
			AnnotationPanel.onUndoButton(owner, event);
		} else if(event.getSource() == owner.selectiveUndoButton) {
			AnnotationPanel.onSelectiveUndoButton(owner, event);
		} else if(event.getSource() == owner.redoButton) {
			AnnotationPanel.onRedoButton(owner, event);
		} else if(event.getSource() == owner.selectiveRedoButton) {
			AnnotationPanel.onSelectiveRedoButton(owner, event);
		} else if(event.getSource() == owner.thicknessButton) {
			AnnotationPanel.onThicknessButton(owner, event);
		} else if(event.getSource() == owner.colorButton) {
			AnnotationPanel.onColorButton(owner, event);
		} else if(event.getSource() == owner.laserToggle) {
			AnnotationPanel.onLaserToggle(owner, event);
		} else if(event.getSource() == owner.checkmarkToggle) {
			AnnotationPanel.onCheckmarkToggle(owner, event);
		} else if(event.getSource() == owner.pencilToggle) {
			AnnotationPanel.onPencilToggle(owner, event);
		} else if(event.getSource() == owner.highlightToggle) {
			AnnotationPanel.onHighlightToggle(owner, event);
		} else if(event.getSource() == owner.lineToggle) {
			AnnotationPanel.onLineToggle(owner, event);
		} else if(event.getSource() == owner.shapeToggle) {
			AnnotationPanel.onShapeToggle(owner, event);
		} else if(event.getSource() == owner.shapeMenuButton) {
			AnnotationPanel.onShapeMenuButton(owner, event);
		} else if(event.getSource() == owner.textToggle) {
			AnnotationPanel.onTextToggle(owner, event);
		} else if(event.getSource() == owner.toggleAnnotationsButton) {
			AnnotationPanel.onToggleAnnotationsButton(owner, event);
		}
	}
	
	/**
	 * Hidden, moved and resized notifications are accepted but do nothing; they exist because
	 * ComponentListener requires them.
	 */
	public final void componentHidden(ComponentEvent event) {
	}
	
	public final void componentMoved(ComponentEvent event) {
	}
	
	public final void componentResized(ComponentEvent event) {
	}

	public final void componentShown(ComponentEvent event) {
		// Only a shown event whose source is the panel itself is acted on, and it is passed to the
		// panel's onComponentResized handler, so that handler runs when the panel is shown rather
		// than on resizes.
		if(event.getSource() == owner) {
			AnnotationPanel.onComponentResized(owner, event);
		}
	}
	
}
