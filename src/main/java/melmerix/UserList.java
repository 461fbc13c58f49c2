/*
 * JList whose tooltip is the hovered participant's describe() text. The cell bounds check matters
 * because locationToIndex returns the nearest cell even below the last row, where no tooltip
 * should appear.
 */
package melmerix;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JList;

final class UserList extends JList {
	
	private VoicePanel owner;
	
	UserList(VoicePanel o) { owner = o; }
	
	public final String getToolTipText(MouseEvent event) {
		Point point = event.getPoint();
		if(point != null) {
			int index = owner.itemList.locationToIndex(point);
			Rectangle bounds = owner.itemList.getCellBounds(index, index);
			Participant participant;
			if(bounds != null && bounds.contains(point)
					&& (participant = (Participant)owner.listModel.getElementAt(index)) != null) {
				return participant.describe();
			}
		}
		return null;
	}
}
