package melmerix;

import java.awt.image.BufferedImage;

/**
 * Operations an embedded browser offers: history state and moves, reloading, stopping, loading,
 * posting a form and snapshots.
 */
public interface BrowserBridge {
	void startBrowser( StatusListener listener);

	boolean canGoBack();
	
	boolean canGoForward();

	void stopLoading();
	
	void reload();
	
	void goBack();
	
	void goForward();
	
	void post(String url, byte[] data);
	
	void load(String url);

	BufferedImage getSnapshot();
}
