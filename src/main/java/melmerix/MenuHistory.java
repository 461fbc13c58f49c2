package melmerix;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JMenu;

/**
 * The stack of open bookmark folders while a bookmark file is read: a heading opens a submenu of
 * the current menu, the end of its list returns to the parent, and links go into the current menu.
 * Also holds the image helpers for the window icon and the screen capture.
 */
final class MenuHistory {

	private BookmarkMenuBuilder	builder;
	private LinkedList<JMenu>	menus	= new LinkedList<JMenu>();

	MenuHistory(BookmarkMenuBuilder builder, JMenu rootMenu) {
		this.builder = builder;
		menus.push( rootMenu );
	}

	final void addHeading(String name) {
		menus.push( BookmarkMenuBuilder.addSubmenu( menus.peek(), name ) );
	}

	/**
	 * Only web links are added, as for Safari; place: and javascript: links and anchors without an
	 * href are skipped.
	 */
	final void add(String title, String url) {
		if ( (null != url) && url.startsWith( "http" ) ) {
			builder.addBookmark( menus.peek(), title, url );
		}
	}

	/**
	 * The root menu is never left.
	 */
	final void clear() {
		if ( menus.size() > 1 ) {
			menus.pop();
		}
	}

	/**
	 * Loads an image from a URL. A Windows icon file is decoded here, taking its widest image;
	 * other formats go through ImageIO.
	 */
	static Image loadIcon(String location) throws IOException {
		InputStream input = new URL( location ).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 4096 ];
		for ( int n; (n = input.read( buffer )) >= 0; ) {
			bytes.write( buffer, 0, n );
		}
		input.close();
		byte[] data = bytes.toByteArray();
		// An icon file starts with the shorts 0 (reserved) and 1 (icon).
		if ( (data.length < 6) || (0 != data[ 0 ]) || (0 != data[ 1 ]) || (1 != data[ 2 ]) || (0 != data[ 3 ]) ) {
			return ImageIO.read( new ByteArrayInputStream( data ) );
		}
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(
				new ByteArrayInputStream( data, 4, data.length - 4 ) );
		int count = in.readShortLittleEndian();
		int widest = -1;
		int offset = 0;
		// Each 16-byte directory entry starts with the width (0 means 256); the image offset ends it.
		for ( int i = 0; i < count; i++ ) {
			int width = in.readUnsignedByte();
			in.skipBytes( 11 );
			int imageOffset = in.readIntLittleEndian();
			width = (0 == width) ? 256 : width;
			if ( width > widest ) {
				widest = width;
				offset = imageOffset;
			}
		}
		in = new LittleEndianDataInputStream( new ByteArrayInputStream( data, offset, data.length - offset ) );
		int headerSize = in.readIntLittleEndian();
		// Anything but a 40-byte bitmap header is a PNG stored in the icon.
		if ( 40 != headerSize ) {
			return ImageIO.read( new ByteArrayInputStream( data, offset, data.length - offset ) );
		}
		Header header = new Header( in, headerSize );
		int width = header.width;
		// The bitmap height covers the colour rows and the transparency mask below them.
		int height = header.height / 2;
		int bits = header.bitCount;
		ColorValue[] palette = new ColorValue[ (bits <= 8) ? header.colorCount : 0 ];
		for ( int i = 0; i < palette.length; i++ ) {
			palette[ i ] = new ColorValue( in );
		}
		PixelImage image = new PixelImage( width, height );
		byte[] row = new byte[ (width * bits + 31) / 32 * 4 ];
		// Rows are stored bottom-up, each padded to 4 bytes.
		for ( int y = height - 1; y >= 0; y-- ) {
			in.readFully( row );
			for ( int x = 0; x < width; x++ ) {
				int red, green, blue;
				if ( bits <= 8 ) {
					int bit = x * bits;
					int index = ((row[ bit / 8 ] & 0xFF) >> (8 - bits - bit % 8)) & ((1 << bits) - 1);
					red = palette[ index ].red;
					green = palette[ index ].green;
					blue = palette[ index ].blue;
				} else {
					int p = x * bits / 8;
					blue = row[ p ] & 0xFF;
					green = row[ p + 1 ] & 0xFF;
					red = row[ p + 2 ] & 0xFF;
				}
				image.pixels[ y * width + x ] = (blue << 16) | (green << 8) | red;
			}
		}
		return image;
	}

	/**
	 * Captures an area given relative to the screen device; null when the screen cannot be read.
	 */
	static BufferedImage captureScreen(GraphicsDevice device, Rectangle area) {
		try {
			Rectangle screen = device.getDefaultConfiguration().getBounds();
			return new Robot( device ).createScreenCapture( new Rectangle( screen.x + area.x,
					screen.y + area.y, area.width, area.height ) );
		} catch (AWTException e) {
			e.printStackTrace();
			return null;
		}
	}
}
