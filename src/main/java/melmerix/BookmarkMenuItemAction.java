/*
 * Listener created by BookmarkMenuBuilder.addBookmark for one URL; on click it passes that URL to
 * the builder's handler as it stands then, and does nothing while the handler is null.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BookmarkMenuItemAction implements ActionListener {

	private String				url;
	private BookmarkMenuBuilder	bookmarkMenu;

	public BookmarkMenuItemAction(BookmarkMenuBuilder bookmarkMenu, String url) {
		this.bookmarkMenu = bookmarkMenu;
		this.url = url;
	}
	public final void actionPerformed(ActionEvent e) {
		if (null == bookmarkMenu.handler) {
			return;
		}
		bookmarkMenu.handler.accept(url);
	}

}
