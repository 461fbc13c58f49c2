package melmerix;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Routes the snapshot dialog's events: a press starts the pointer tracking, a drag measures the
 * region under the pointer, a release selects it, and hiding the dialog finishes the snapshot.
 * Keys need nothing here, since Esc is a key binding of the dialog.
 */
final class WindowSnapshotListener extends MouseAdapter implements ComponentListener, KeyListener
{
	private WindowSnapshotDialog owner;

	WindowSnapshotListener(WindowSnapshotDialog owner)
		{ this.owner = owner; }

	public final void mousePressed(MouseEvent e)		{ owner.handleMousePress(e); }
	public final void mouseDragged(MouseEvent e)		{ owner.handleMouseDrag(e); }
	public final void mouseReleased(MouseEvent e)		{ owner.handleMouseRelease(e); }

	public final void componentHidden(ComponentEvent e)	{ owner.onComponentHidden(e); }
	public final void componentShown(ComponentEvent e)	{ }
	public final void componentMoved(ComponentEvent e)	{ }
	public final void componentResized(ComponentEvent e)	{ }

	public final void keyPressed(KeyEvent e)			{ }
	public final void keyReleased(KeyEvent e)			{ }
	public final void keyTyped(KeyEvent e)				{ }
}
