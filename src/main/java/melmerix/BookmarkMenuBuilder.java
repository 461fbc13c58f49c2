/*
 * Fills a Swing menu with bookmarks read from local browser data, choosing the sources from the
 * os.name system property. build is the entry point: on Mac OS X it calls addSafariBookmarks and
 * then Firefox under Library/Application Support; on Windows it reads the Favorites folder's .url
 * shortcuts and Firefox under APPDATA; on Linux it reads Firefox under ~/.mozilla/firefox. Each
 * source opens its own submenu through addSubmenu and adds leaf items through addBookmark, whose
 * action passes the stored URL to handler when clicked. The Safari plist is copied to the temp
 * directory, converted to XML by plutil and walked as DOM, while Firefox paths come from
 * profiles.ini and the HTML file goes to an HtmlLoader.
 */
package melmerix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds menus from the bookmarks of the browsers installed on this system.
 */
public final class BookmarkMenuBuilder {

	/**
	 * Receiver of clicked bookmark URLs; BookmarkMenuItemAction reads it at click time and does
	 * nothing while it is null.
	 */
	TextListener		handler;

	public BookmarkMenuBuilder(TextListener handler) {
		this.handler = handler;
	}

	/**
	 * The three flags are computed once when the class loads; build tests them in Mac, Windows,
	 * Linux order, and any other system gets no entries.
	 */
	private static boolean	isMac			= System.getProperty( "os.name" )
			.startsWith( "Mac OS X" );

	private static boolean	isWindows		= System.getProperty( "os.name" )
			.startsWith( "Windows" );

	private static boolean	isLinux			= System.getProperty( "os.name" )
			.startsWith( "Linux" );

	/**
	 * Populate the bookmark menu from the installed browsers.
	 * 
	 * @param bookmarkMenu
	 */
	final void build(JMenu bookmarkMenu) {
		// Safari entries are added before Firefox's, so the Safari submenu comes first.
		if ( isMac ) {
			addSafariBookmarks( bookmarkMenu );
			String home = withTrailingSeparator( System.getProperty( "user.home" ) );
			
			String defaultDir = home
					+ "Library/Application Support/Firefox/";
			addFirefoxBookmarks( bookmarkMenu, defaultDir );
		} else if ( isWindows ) {
			String home = withTrailingSeparator( System
					.getProperty( "user.home" ) );

			String favorites = home + "Favorites";
			File favDir = null;
			// The "IE" submenu is created only when the Favorites directory exists.
			if ( (favDir = new File( favorites )).exists() && favDir.isDirectory() ) {
				JMenu ieBookmarkMenu = addSubmenu( bookmarkMenu, "IE" );
				// Depth 0 puts the top-level shortcuts straight into the "IE" submenu instead of
				// nesting a further submenu named after the Favorites folder.
				addFolderBookmarks( ieBookmarkMenu, favDir, 0 );
			}
			// APPDATA may be unset; withTrailingSeparator passes null through unchanged, so the
			// check below then skips Firefox.
			home = withTrailingSeparator( System.getenv( "APPDATA" ) );
			if ( null != home ) {
				addFirefoxBookmarks( bookmarkMenu, home + "Mozilla\\Firefox\\" );
			}
		} else if ( isLinux ) {

			String home = withTrailingSeparator( System.getProperty( "user.home" ) );
			addFirefoxBookmarks( bookmarkMenu, home + ".mozilla/firefox/" );
		}
	}

	/**
	 * Example: "/home/u" becomes "/home/u/" where the separator is a slash, while "/home/u/" and
	 * null come back unchanged.
	 */
	private static final String withTrailingSeparator(String path) {
		// make sure it ends in a separator that can be appended
		// to so that the caller can assume it is there when using it.
		if ( (null != path) && !path.endsWith( File.separator ) ) {
			path = path + File.separator;
		}
		return path;
	}

	static final JMenu addSubmenu(JMenu parentMenu, String name) {
		// start a new menu
		JMenu subMenu = new JMenu( name );
		parentMenu.add( subMenu );
		return subMenu;
	}

	final void addBookmark(JMenu parentMenu, String label, String url) {
		JMenuItem urlMenuItem = new JMenuItem( label );
		urlMenuItem.addActionListener( new BookmarkMenuItemAction( this, url ));
		parentMenu.add( urlMenuItem );
	}

	private void addFolderBookmarks(JMenu bookmarkMenu, File bookmarkFolder,
			int depth) {
		// add the *.url shortcuts of this folder and its subfolders
		if ( bookmarkFolder.isHidden() )
			return;
		String folderName = bookmarkFolder.getName();
		// Hidden folders and names starting with a dot are skipped together with everything
		// beneath them.
		if ( folderName.startsWith( "." ) ) {
			return;
		}
		File[] children = bookmarkFolder.listFiles();
		// listFiles gives null for an unreadable path; that and an empty folder add nothing, but a
		// non-empty folder without shortcuts still leaves an empty submenu.
		if ( children == null || children.length <= 0 ) {
			return;
		}
		JMenu subMenu = (depth > 0) ? addSubmenu( bookmarkMenu, folderName )
				: bookmarkMenu;
		for ( int i = 0; i < children.length; i++ ) {
			if ( children[ i ].isDirectory() ) {
				addFolderBookmarks( subMenu, children[ i ], depth + 1 );
			} else {
				File file = children[ i ];
				try {
					if ( !file.isHidden() && file.isFile() ) {
						String bookmarkName = file.getName();
						if ( bookmarkName.endsWith( ".url" ) ) {
							FileInputStream fis = new FileInputStream( file );
							// Only one read into the shared 4096-byte buffer is made, so at most
							// that many bytes of each file are searched; an empty file gives -1,
							// which the max below turns into an empty string.
							int length = fis.read( buffer );
							fis.close();
							String fileText = new String( buffer, 0, Math.max( length, 0 ) );
							// The match needs a preceding newline, so a URL= line at the very
							// start of the file is not found.
							int offset = fileText.indexOf( "\nURL=" );
							if ( offset > 0 ) {
								// Skips the five characters of "\nURL=" so the address starts
								// here; it ends at the next carriage return, and a line without
								// one makes substring throw, which the catch turns into a skipped
								// file.
								offset += 5;
								String urlString = fileText
										.substring( offset, fileText.indexOf(
												'\r', offset ) );

								// Drops the four-character ".url" suffix for the label, e.g.
								// "News.url" becomes "News".
								addBookmark( subMenu, bookmarkName.substring(
										0, bookmarkName.length() - 4 ),
										urlString );
							}
						}
					}
				} catch (Throwable t) {
					// continue...
					t.printStackTrace();
				}
			}
		}
	}

	private byte[]	buffer			= new byte[ 4096 ];

	/**
	 * Converts a copy of the Safari bookmarks to XML with the plutil utility
	 * and adds them as a submenu.
	 * 
	 * @param bookmarkMenu
	 */
	private void addSafariBookmarks(JMenu bookmarkMenu) {
		String home = withTrailingSeparator( System.getProperty( "user.home" ) );
		String safariDir = home + "Library/Safari/";
		String safariBookmarksPath = safariDir + "Bookmarks.plist";
		String sysTempDir = withTrailingSeparator( System
				.getProperty( "java.io.tmpdir" ) );
		File safariBookmarks = null;
		if ( !(safariBookmarks = new File( safariBookmarksPath )).exists() ) {
			return;
		}
		String browserTemp = sysTempDir + "melmeRixSafari.xml";
		try {
			// plutil -convert rewrites the file it is given in place, so it works on this temp
			// copy and the browser's own file is never altered.
			if ( copyFile( safariBookmarksPath, browserTemp ) ) {
				String unicodeBookmarksFile = browserTemp;
				String cmd = "plutil -convert xml1 " + unicodeBookmarksFile;
				Runtime runtime = Runtime.getRuntime();
				Process process = runtime.exec( cmd );
				process.waitFor();
				if ( 0 == process.exitValue() ) {
					try {
						Document doc = null;
						Element firstElement = null;
						DocumentBuilder builder = null;
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						// keep the parser from loading external DTDs and entities
						factory.setFeature(
								"http://apache.org/xml/features/nonvalidating/load-external-dtd",
								false );
						factory.setFeature(
								"http://xml.org/sax/features/external-general-entities",
								false );
						factory.setFeature(
								"http://xml.org/sax/features/external-parameter-entities",
								false );
						builder = factory.newDocumentBuilder();
						doc = builder.parse( new File( browserTemp ) );
						firstElement = doc.getDocumentElement();
						// The submenu is added only after parsing succeeds, so a parse failure
						// leaves no empty Safari entry.
						JMenu safariSubmenu = new JMenu(
								melmeRix.getString( "Safari" ) );
						bookmarkMenu.add( safariSubmenu );
						addSafariNodes( safariSubmenu, firstElement );
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else {
					InputStream input = null;
					// On a non-zero exit, only plutil output already buffered is logged; when
					// available is 0 nothing is printed.
					if ( (input = process.getInputStream()).available() > 0 ) {
						byte[] buffer = new byte[ 4096 ];
						input.read( buffer );
						System.out.println( "plutil: " + new String( buffer ) );
					}
				}
			} else {
				return;
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Deletes the temp copy after both a parsed and a rejected conversion; errors here are
		// ignored.
		try {
			(new File( browserTemp )).delete();
		} catch (Throwable t) {
		}
	}

	/**
	 * Gives "" for a missing node or one without children, otherwise the first child's value,
	 * which for a key or string element is its text.
	 */
	private final static String getTextValue(Node node) {
		return ((null == node) || (node.getFirstChild() == null)) ? "" : node
				.getFirstChild().getNodeValue();
	}

	private final void addSafariNodes(JMenu parentMenu, Node node) {
		NodeList children = node.getChildNodes();
		int childCount = children.getLength();
		for ( int i = 0; i < childCount; i++ ) {
			Node child = children.item( i );
			// Only dict elements are examined; whitespace text nodes and other elements are
			// skipped.
			if ( 0 != child.getNodeName().compareTo( "dict" ) ) {
				continue;
			}
			NodeList props = null;
			// Fewer than 8 child nodes returns from this whole level, not just this dict, so later
			// siblings are not visited.
			if ( ((props = child.getChildNodes()).getLength() < 8) ) {
				return;
			}
			String name = "";
			// item(1) is read as the first key, item(3) as its value and item(7) as the second
			// value, which matches when whitespace text nodes sit between the elements.
			name = getTextValue( props.item( 1 ) );
			if ( 0 == name.compareToIgnoreCase( "Children" ) ) {
				name = getTextValue( props.item( 7 ) );
				JMenu newSubmenu = parentMenu;
				// A folder titled "" or BookmarksMenu is flattened into the parent menu instead of
				// getting a submenu of its own.
				if ( ((0 != name.length()) && (0 != name
						.compareToIgnoreCase( "BookmarksMenu" ))) ) {
					newSubmenu = addSubmenu( parentMenu, name );
				}
				addSafariNodes( newSubmenu, props.item( 3 ) );
			} else if ( 0 == name.compareToIgnoreCase( "URIDictionary" ) ) {
				NodeList mapNode = props.item( 3 ).getChildNodes();
				if ( mapNode.getLength() > 7 ) {
					String url = getTextValue( mapNode.item( 3 ) );
					name = getTextValue( mapNode.item( 7 ) );
					// Only values starting with "http" become items, which admits https and drops
					// every other scheme.
					if ( url.startsWith( "http" ) ) {
						addBookmark( parentMenu, name, url );
					}
				}
			}
		}
	}

	private void addFirefoxBookmarks(JMenu parentMenu, String dirPath) {
		String defaultProfile = dirPath + "profiles.ini";
		File bookmarkDir = null;
		// Without profiles.ini in dirPath there is no Firefox submenu.
		if ( !(bookmarkDir = new File( defaultProfile )).exists() ) {
			return;
		}
		SettingsStore profile = new SettingsStore( defaultProfile );
		if ( !profile.loaded ) {
			return;
		}
		IniSection section;
		Setting pathEntry;
		String pathName = "Path";
		String sectionName = "Profile0";
		// Only the Profile0 section is consulted; a missing section or Path entry leaves path
		// null.
		String path = (null != (section = (IniSection) profile.sections.get( sectionName )))
				&& (null != (pathEntry = section.getEntry( pathName ))) ? pathEntry
				.getValue()
				: null;
		if ( isWindows && (null != path) ) {
			// Forward slashes in the Path value become backslashes so they match the Windows
			// separators joined below.
			path = path.replace( '/', '\\' );
		}

		String valueName = "IsRelative";
		sectionName = "Profile0";
		String isRelativePath = "";
		// True for YES, TRUE or 1 in any letter case, because the value is uppercased first;
		// anything else or a missing entry counts as absolute.
		boolean isRelative = (null != (section = (IniSection) profile.sections.get( sectionName )))
				&& (null != (pathEntry = section.getEntry( valueName )))
				&& ((isRelativePath = pathEntry.getValue().toUpperCase()).equals( 
						"YES" ) 
						|| isRelativePath.equals( "TRUE" )
						|| isRelativePath.equals( "1" ));
		String bookmarksFilePath = null;
		// Example: dirPath "/home/u/.mozilla/firefox/" with relative Path "ab.default" gives
		// "/home/u/.mozilla/firefox/ab.default/bookmarks.html"; a null path yields a string
		// starting with "null" that the existence check rejects.
		if ( isRelative = new Boolean( isRelative ).booleanValue() ) {
			bookmarksFilePath = dirPath + path + 
			File.separator + "bookmarks.html";
		} else {
			bookmarksFilePath = path + File.separator + "bookmarks.html";
		}
		if ( !(bookmarkDir = new File( bookmarksFilePath )).exists() ) {
			return;
		}
		// The Firefox submenu is added only once bookmarks.html exists, and the HtmlLoader gets
		// the file path with a MenuHistory tied to this builder and that submenu.
		parentMenu = addSubmenu( parentMenu, melmeRix.getString( "Firefox" ) );
		MenuHistory history = new MenuHistory( this, parentMenu );
		new HtmlLoader( bookmarksFilePath, history );
	}

	private static final boolean copyFile(String browserFile,
			String extractedPath) {
		boolean didConvert = false;
		try {
			FileInputStream i = new FileInputStream( browserFile );
			FileOutputStream o = new FileOutputStream( extractedPath );
			byte buffer[] = new byte[ 4096 ];
			int howMuch = 0;
			// read returns -1 at end of stream, ending the loop; a zero-length read just writes
			// nothing.
			while ( (howMuch = i.read( buffer )) >= 0 ) {
				o.write( buffer, 0, howMuch );
			}
			o.close();
			i.close();
			// True only when the copy and both closes finish; any exception is printed and false
			// is returned.
			didConvert = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return didConvert;
	}
}
