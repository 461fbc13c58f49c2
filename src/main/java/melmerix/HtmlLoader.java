package melmerix;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.text.html.parser.ParserDelegator;

/**
 * Reads a bookmark file in the Netscape HTML format and passes its headings and links to history.
 */
final class HtmlLoader {

	MenuHistory history;

	public HtmlLoader(String path, MenuHistory history) {
		this.history = history;
		try {
			Reader reader = new InputStreamReader( new FileInputStream( path ), "UTF-8" );
			new ParserDelegator().parse( reader, new HtmlLinkParser( this ), true );
			reader.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
