package melmerix;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class UiEventListener implements ActionListener, KeyListener, MouseListener,
														ChangeListener
{
	private ChatPanel	owner;

	public UiEventListener(ChatPanel o, byte b) { owner = o; }

	public UiEventListener(ChatPanel o) { owner = o; }

	public final void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == owner.colorButton)
		{
			Color	c = JColorChooser.showDialog(owner,
							melmeRix.getString("Select_color"), owner.textColor);

			if (c != null)
			{
				owner.textColor = c;
				melmeRix.prefs.putInt("textcolor", owner.textColor.getRGB());
				owner.inputArea.setTextColor(owner.textColor);
			}
		}
		else if (e.getSource() == owner.emoticonButton)
		{
			if (owner.inputEnabled && owner.emoticonSet.loaded)
			{
				// Place the popup so that its bottom is 30 pixels above the
				// bottom edge of the button
				Point	pt = owner.emoticonButton.getLocationOnScreen();
				int		bottom = pt.y + owner.emoticonButton.getHeight();

				owner.emoticonDialog.setBounds(pt.x,
						bottom - owner.emoticonDialog.dialogSize.height - 30,
						owner.emoticonDialog.dialogSize.width,
						owner.emoticonDialog.dialogSize.height);
				owner.emoticonDialog.setVisible(true);
				owner.emoticonDialog.requestFocusInWindow();
				owner.emoticonDialog.graphics =
						owner.emoticonDialog.cellPanels[0].getGraphics();
			}
		}
		else if (e.getSource() == owner.recipientBox)
		{
			if (owner.lastPlayer != owner.getSelectedPlayer())
			{
				owner.activeTab = owner.recipientBox.getSelectedIndex();
				owner.lastPlayer = owner.getSelectedPlayer();
				if (owner.lastPlayer != owner.otherPlayer)
				{
					int		i = owner.indexOfPlayer(owner.lastPlayer);
					if (i >= 0 && i != owner.pendingTab)
						owner.tabs.setSelectedIndex(i);
				}
				owner.updateInputState();
			}
		}
	}

	public final void keyTyped(KeyEvent e) { }
	public final void keyPressed(KeyEvent e)
	{
		if (e.getSource()==owner.tabs && 27==e.getKeyCode())
			((ConversationPanel)owner.tabs.getSelectedComponent()).resetInput();
	}

	public final void keyReleased(KeyEvent e) { }

	public final void mouseClicked(MouseEvent e) { }
	public final void mouseEntered(MouseEvent e) { }
	public final void mouseExited(MouseEvent e) { }

	public final void mousePressed(MouseEvent e)
	{
		if (e.getSource() == owner.tabs)
			owner.handleMouse(e);
	}

	public final void mouseReleased(MouseEvent e)
	{
		if (e.getSource() == owner.tabs)
			owner.handleMouse(e);
	}

	public final void stateChanged(ChangeEvent e)
	{
		if (e.getSource() == owner.tabs)
		{
			if (owner.otherPlayer != owner.getCurrentPlayer())
			{
				owner.pendingTab = owner.tabs.getSelectedIndex();
				owner.otherPlayer = owner.getCurrentPlayer();
				if (owner.pendingTab >= 0)
				{
					owner.tabs.setIconAt(owner.pendingTab, null);
					if (owner.otherPlayer != owner.lastPlayer)
					{
						if (owner.otherPlayer == null || owner.otherPlayer.hasLeft())
							owner.recipientBox.setSelectedIndex(-1);
						else
							owner.recipientBox.setSelectedItem(owner.otherPlayer);
					}
				}
			}
		}
	}
}
