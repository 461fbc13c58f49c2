/*
 * Holds one annotation's kind, geometry, style and content, and turns it into either wire bytes or
 * pixels. serialize writes a 16-byte little-endian header and then a tail that depends on type
 * into a 32000-byte buffer. That buffer is created once and reused, and the number of bytes
 * written is left in length. draw paints the shape chosen by type, using the owning panel's
 * colors, strokes, image and text pane. updatePoints builds its outline from bounds and
 * startX/startY, so it must run after those are set.
 */
package melmerix;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;

import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class Annotation {

	public int state;
	public int length;
	private AnnotationPanel canvas;
	public int type;
	public int colorIndex;
	public int size;
	public int id;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int authorId;
	public Rectangle bounds;
	public int xPoints[];
	public int yPoints[];
	public int pointCount;
	public BasicStroke stroke;
	public Font font;
	public JTextPane textPane;
	public ColorReplaceFilter colorFilter;
	public String caption;
	public String note;
	public String string;
	public JMenuItem menuItem;
	byte rawData[];
	SimpleAttributeSet attributes;
	/**
	 * Created on the first serialize and reused afterwards; count is the next write index and is
	 * reset to 0 each time.
	 */
	byte buffer[];
	int count;

	protected Annotation(AnnotationPanel panel) {
		this.canvas = panel;
		this.bounds = new Rectangle();
		this.stroke = null;
	}

	/**
	 * There is no bounds check, so writing past the end throws ArrayIndexOutOfBoundsException.
	 */
	private void writeByte(byte b) {
		this.buffer[this.count++] = b;
	}

	private void writeBytes(byte buffer[], int pos, int len) {
		System.arraycopy(buffer, 0, this.buffer, this.count, len);
		this.count += len;
	}

	/**
	 * The low byte goes first, so 0x1234 is written as 0x34 then 0x12.
	 */
	private void writeShort(short s) {
		writeByte((byte) s);
		writeByte((byte) (s >> 8));
	}

	public final boolean serialize() {
		byte buf[];
		if (14 != this.type) {
			this.state = 0;
		}
		this.count = 0;
		if (null == this.buffer) {
			buf = this.buffer = new byte[32000];
		}
		writeByte((byte) this.type);
		// Colour goes in the high nibble and size in the low nibble, each masked to 0..15.
		writeByte((byte) (((this.colorIndex & 0xF) << 4) | (this.size & 0xF)));
		writeShort((short) this.id);
		writeShort((short) this.startX);
		writeShort((short) this.startY);
		writeShort((short) this.endX);
		writeShort((short) this.endY);
		// The canvas clientId is written as four bytes, low byte first.
		int flag = this.canvas.clientId;
		writeByte((byte) flag);
		writeByte((byte) (flag >> 8));
		writeByte((byte) (flag >> 16));
		writeByte((byte) (flag >>> 24));
		switch (this.type) {
		// The first point is written as two absolute shorts. Each later step is one byte, with x
		// in the low nibble and y in the high nibble, each a 4-bit two's complement value in
		// -8..7.
		case 13: {
			if (this.pointCount > 0) {
				int xlast = this.xPoints[0];
				int ylast = this.yPoints[0];
				writeShort((short) xlast);
				writeShort((short) ylast);
				for (int i = 1; i < this.pointCount && this.count < 32000; ++i) {
					int x = this.xPoints[i] - this.xPoints[i - 1];
					int y = this.yPoints[i] - this.yPoints[i - 1];
					if (x <= 7 && x >= -8 && y <= 7 && y >= -8) {
						writeByte((byte) ((x & 0xF) | ((y & 0xF) << 4)));
						continue;
					}
					// A larger step is split into the fewest pieces of at most 7 per axis. Each
					// piece rounds the interpolated position and writes the change from the last
					// rounded point, so rounding error does not build up. For a step of (20, -3),
					// steps = max(3, 1) = 3. x runs 6.67, 13.33, 20, which round to 7, 13, 20,
					// giving dx 7, 6, 7, while dy is -1 each time.
					int absx = Math.abs(x);
					int absy = Math.abs(y);
					int steps = Math.max((int) Math.ceil(absx / 7.0d), (int) Math.ceil(absy / 7.0d));
					// Points that no longer fit in the 32000 bytes are dropped rather than
					// half-written.
					if (this.count + steps > 32000) {
						break;
					}

					float px = x / (float) steps;
					float py = y / (float) steps;
					float fx = this.xPoints[i - 1];
					float fy = this.yPoints[i - 1];
					int xx = this.xPoints[i - 1];
					int yy = this.yPoints[i - 1];
					for (int s = 0; s < steps; ++s) {
						fx += px;
						fy += py;
						int rx = Math.round(fx);
						int ry = Math.round(fy);
						int dx = rx - xx;
						int dy = ry - yy;
						writeByte((byte) ((dx & 0xF) | ((dy & 0xF) << 4)));
						xx = rx;
						yy = ry;
					}
				}
			}
			break;
		}
		// The text is written as UTF-8 followed by a zero terminator, and it is cut short so the
		// terminator still fits. A null string or an encoding failure leaves only the terminator.
		case 1: {
			if (this.string == null) {
				writeByte((byte) 0);
			} else {
				try {
					buf = this.string.getBytes("UTF-8");
					int len = Math.min(this.buffer.length - this.count - 1, buf.length);
					writeBytes(buf, 0, len);
				} catch (Throwable e) {
				}
				writeByte((byte) 0);
			}
			break;
		}
		// The style byte starts at 7 if the font is bold and 4 otherwise, then adds 0x10 for
		// italic and 0x20 for underline, so bold italic underlined gives 0x37. After it come the
		// zero-terminated font family and the zero-terminated note; a null note writes only its
		// terminator.
		case 12: {
			int state = this.font.isBold() ? 7 : 4;
			Boolean attr = (Boolean) this.attributes.getAttribute(StyleConstants.CharacterConstants.Underline);
			if (attr) {
				state |= 0x20;
			}
			if (this.font.isItalic()) {
				state |= 0x10;
			}
			writeByte((byte) AnnotationPanel.scaleDown(this.font.getSize()));
			writeByte((byte) state);
			try {
				buf = this.font.getFamily().getBytes("UTF-8");
				writeBytes(buf, 0, buf.length);
			} catch (Throwable e) {
			}
			writeByte((byte) 0);
			try {
				buf = this.note.getBytes("UTF-8");
				int len = Math.min(this.buffer.length - this.count - 1, buf.length);
				writeBytes(buf, 0, len);
			} catch (Throwable e) {
			}
			writeByte((byte) 0);
			break;
		}
		}
		this.length = this.count;
		return true;
	}

	/**
	 * Each table entry counts thirds of bounds, using integer division, measured from
	 * startX/startY, with y shifted up by 1. The ninth point repeats the first. With bounds 90x60,
	 * the entry (1, 3) becomes (startX + 30, startY + 59).
	 */
	final void updatePoints() {
		this.stroke = this.canvas.strokes[1];
		this.pointCount = 9;
		int xPoints[] = new int[] { 0, 0, 1, 2, 3, 3, 2, 1, 0 };
		int yPoints[] = new int[] { 1, 2, 3, 2, 1, 0, 1, 2, 1 };
		this.xPoints = xPoints;
		this.yPoints = yPoints;
		int cellWidth = this.bounds.width / 3;
		int cellHeight = this.bounds.height / 3;
		for (int i = 0; i < this.pointCount; ++i) {
			xPoints[i] = this.startX + xPoints[i] * cellWidth;
			yPoints[i] = this.startY + yPoints[i] * cellHeight - 1;
		}
	}

	/**
	 * A null stroke leaves the Graphics2D's current stroke in place, and types not listed below
	 * draw nothing.
	 */
	final void draw(Graphics2D g) {
		g.setColor(this.canvas.colors[this.colorIndex]);
		if (this.stroke != null) {
			g.setStroke(this.stroke);
		}
		switch (this.type) {
		case 3:
		case 7:
			g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			break;
		case 4:
		case 8:
			g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			break;
		case 5:
			g.drawOval(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			break;
		case 6:
			g.fillOval(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			break;
		// Redraws the part of bounds that lies inside canvasBounds, taking pixels from
		// annotatedImage through colorFilter, whose source colour is the pixel at startX/startY.
		// An empty overlap draws nothing, and any exception is printed rather than rethrown.
		case 9: {
			BufferedImage image;
			Rectangle srcRect;
			try {
				if ((srcRect = this.bounds.intersection(this.canvas.canvasBounds)) == null || srcRect.width <= 0
						|| srcRect.height <= 0) {
					break;
				}
				image = this.canvas.annotatedImage.getSubimage(srcRect.x, srcRect.y, srcRect.width, srcRect.height);
				this.colorFilter.sourceColor = this.canvas.annotatedImage.getRGB(this.startX, this.startY);
				FilteredImageSource source = new FilteredImageSource(image.getSource(), this.colorFilter);
				Image img = this.canvas.createImage(source);
				g.drawImage(img, srcRect.x, srcRect.y, (ImageObserver) null);
				img.flush();
				image.flush();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		}
		case 10:
			g.drawLine(this.startX, this.startY, this.endX, this.endY);
			break;
		case 11:
			g.fillPolygon(this.xPoints, this.yPoints, this.pointCount);
			break;
		case 13:
			g.drawPolyline(this.xPoints, this.yPoints, this.pointCount);
			break;
		// Without a stroke, the text pane paints at the start point and the translation is then
		// undone, but the stroke set here stays on g. With a stroke, only the bounding rectangle
		// is drawn.
		case 12: {
			if (this.stroke == null) {
				g.translate(this.startX, this.startY);
				g.setStroke(this.canvas.strokes[1]);
				this.textPane.paint(g);
				g.translate(-this.startX, -this.startY);
			} else {
				g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			}
			break;
		}
		}
	}
}
