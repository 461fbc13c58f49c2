package melmerix;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

	// Keyboard and window event handlers ////////////////////////////////////

	final class WindowHandler extends WindowAdapter implements KeyListener
	{
	private TextEditorDialog	owner;

	WindowHandler(TextEditorDialog owner)
		{ super(); this.owner = owner; }

	public void keyPressed(KeyEvent evt)
		{ TextEditorDialog.handleKey(owner, evt); }

	public void keyReleased(KeyEvent evt)
		{ }

	public void keyTyped(KeyEvent evt)
		{ }

	// Closing the editor window commits its text.
	public void windowClosing(WindowEvent evt)
		{ TextEditorDialog.handleWindowEvent(owner, evt); }
	}
