/*
 * Runnable that fills VoicePanel's infoPane either with given text or by loading a page location,
 * ignoring any failure.
 */
package melmerix;

final class PageUpdater implements Runnable {
	
	private String content;
	private boolean useText;
	private VoicePanel owner;
	
	PageUpdater(VoicePanel o, boolean t, String p) {
		owner = o;
		useText = t;
		content = p;
	}
	
	public final void run() {
		try {
			if(useText) {
				owner.infoPane.setText(content);
			} else {
				owner.infoPane.setPage(content);
			}
		} catch(Throwable ex) {
			// failures to update the pane are ignored
		}
	}
	
}
