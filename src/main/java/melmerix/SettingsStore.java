package melmerix;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

/**
 * An INI file read into sections of key/value settings. Comment lines (starting with ';' or '#')
 * are kept with the section or entry that follows them. loaded tells whether the file was read.
 */
final class SettingsStore {

	boolean					loaded	= false;
	LinkedHashMap			sections	= new LinkedHashMap();

	public SettingsStore(String path) {
		try {
			BufferedReader reader = new BufferedReader( new InputStreamReader(
					new FileInputStream( path ), "UTF-8" ) );
			IniSection section = null;
			String comment = null;
			String line;
			while ( (line = reader.readLine()) != null ) {
				line = line.trim();
				if ( line.startsWith( ";" ) || line.startsWith( "#" ) ) {
					String text = line.substring( 1 ).trim();
					comment = (null == comment) ? text : comment + "\n" + text;
				} else if ( line.startsWith( "[" ) && line.endsWith( "]" ) ) {
					String name = line.substring( 1, line.length() - 1 ).trim();
					section = new IniSection( this, name, comment );
					sections.put( name, section );
					comment = null;
				} else if ( (null != section) && (line.indexOf( '=' ) > 0) ) {
					int equals = line.indexOf( '=' );
					String key = line.substring( 0, equals ).trim();
					String value = line.substring( equals + 1 ).trim();
					section.entries.put( key, new Setting( this, key, value, comment ) );
					comment = null;
				}
			}
			reader.close();
			loaded = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * An empty comment counts as none.
	 */
	final String nullIfEmpty(String comment) {
		return ((null == comment) || (0 == comment.length())) ? null : comment;
	}

	/**
	 * Writes a comment back as INI comment lines, each ending in CRLF.
	 */
	final String formatComment(String comment) {
		return "; " + comment.replace( "\n", "\r\n; " ) + "\r\n";
	}

	static final String nonEmptyComment(SettingsStore store, String comment) {
		return store.nullIfEmpty( comment );
	}

	static final String formattedComment(SettingsStore store, String comment) {
		return store.formatComment( comment );
	}
}
