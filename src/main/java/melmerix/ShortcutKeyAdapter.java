package melmerix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

	// Keyboard event handlers ///////////////////////////////////////////////

	final class ShortcutKeyAdapter extends KeyAdapter
	{
	private TextEditorDialog	owner;

	ShortcutKeyAdapter(TextEditorDialog owner)
		{ super(); this.owner = owner; }

	public void keyPressed(KeyEvent evt)
		{ TextEditorDialog.handleKey(owner, evt); }
	}
