/*
 * Renders each Participant in the user list with this one reused label, coloured by selection
 * state or by the participant's palette colour, set in a font chosen by role, and carrying a
 * compound icon supplied by the VoicePanel. On the first render of a participant holding the mic
 * with volume above zero, it also fills the panel's shared stateIcons array with 100 numbered
 * icons; later renders find the array set and skip that work.
 */
package melmerix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class UserCellRenderer extends JLabel implements ListCellRenderer {
	
	private VoicePanel panel;

	public UserCellRenderer(VoicePanel pnl) {
		panel = pnl;
		setOpaque(true);
		setHorizontalAlignment(LEFT);
		setVerticalAlignment(CENTER);
		setIconTextGap(5);
	}
	
	public final void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintComponent(g);
	}
	
	public final Component getListCellRendererComponent(JList list,
														Object value,
														int index,
														boolean isSelected,
														boolean hasFocus) {
		
		Participant participant = (Participant)value;
		
		if(isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			Color color = participant.getColor();
			// A black palette colour means no distinct colour, so presenters show in blue and
			// everyone else in the list's default foreground.
			if(Color.BLACK.equals(color)) {
				if(participant.isPresenting()) {
					setForeground(Color.BLUE);
				} else {
					setForeground(list.getForeground());
				}
			} else {
				setForeground(color);
			}
		}
		
		if(participant.hasMic() && participant.volume > 0) {
			if(panel.stateIcons == null) {
				
				// One strip 1600 by 16 pixels holds all 100 cells. Each cell is 15 pixels plus one
				// for the outline that drawRect paints at x + 15, hence 16 by 16 subimages and a
				// step of 16; icon 42 starts at x = 672.
				int imageWidth = 16 * 100;
				int imageHeight = 16;
				Color background = new Color(255, 255, 255);
				Color shade = Color.CYAN;
				int x, y, width, height, border;
				String text;
				width = 15;
				height = 15;
				
				// create numbered volume icons 0..99
				panel.stateIcons = new ImageIcon[100];
				BufferedImage image;
				Graphics g;
				
				image = (BufferedImage)panel.createImage(imageWidth, imageHeight);
				g = image.getGraphics();
				Font font = new Font("Arial", Font.PLAIN, 11);
				FontMetrics metrics = g.getFontMetrics(font);
				g.setColor(background);
				g.fillRect(0, 0, imageWidth, imageHeight);
				g.setFont(font);
				x = 0;
				y = 0;
				for(int i = 0; i < 100; i++) {
					g.setColor(shade);
					g.fillRect(x, y, width, height);
					g.setColor(Color.BLACK);
					g.drawRect(x, y, width, height);
					text = String.valueOf(i);
					border = 10;
					// Centres the number on x + 10 with its baseline at y + 12.
					g.drawString(text, x + border - (metrics.stringWidth(text) / 2), y + 12);
					
					panel.stateIcons[i] = new ImageIcon(image.getSubimage(x, y, width + 1, height + 1));
					
					x += width + 1;
				}
				g.dispose();
				image.flush();
				
			}
		}
		
		// set fonts
		if(participant.isPresenting()) {
			setFont(panel.boldItalicFont);
		} else if(participant.isModerator()) {
			setFont(panel.boldFont);
		} else {
			setFont(panel.normalFont);
		}
		
		setText(participant.toString());
		
		Icon sheetIcon = panel.sheetIconFor(participant, true);
		
		Icon actionIcon = panel.iconFor(participant);
		
		CompoundIcon dualIcon = null;
		// The sheet icon is added only when getIcon is non-zero.
		if(participant.hasIcon()) {
			dualIcon = new CompoundIcon(sheetIcon, actionIcon);
		} else {
			dualIcon = new CompoundIcon(actionIcon);
		}
		setIcon(dualIcon);
		
		return this;
	}
}
