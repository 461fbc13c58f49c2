package melmerix;

import com.sun.javafx.application.PlatformImpl;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.JPanel;

/**
 * Swing panel hosting a JavaFX WebView. All WebEngine work is posted to the JavaFX thread with
 * Platform.runLater.
 */
@SuppressWarnings("serial")
public class cM extends JPanel implements BrowserBridge {

	// UI elements
	JFXPanel fxPanel;

	// JavaFX state
	WebView webView;
	WebEngine webEngine;
	WebHistory history;
	/**
	 * These fields are only assigned on the JavaFX thread, by WebViewStarter.
	 */
	Timeline pollTimer;

	// JavaFX tasks
	Runnable backTask;
	Runnable forwardTask;
	Runnable reloadTask;
	/**
	 * These stay null until WebViewStarter has run, so calls made earlier post null tasks.
	 */
	Runnable stopTask;

	// status
	boolean canGoBack = false;
	boolean canGoForward = false;

	// the page navigation
	String currentUrl = null;
	String statusText = null;
	/**
	 * startBrowser must run first; it creates fxPanel, which SceneTask then fills.
	 */
	StatusListener listener = null;

	// created by name via reflection
	cM() {
	}

	// tasks created with the panel
	Runnable statusTask = new StatusNotifyTask(this);

	/**
	 * Created during construction, before startBrowser has run.
	 */
	Runnable locationTask = new LocationNotifyTask(this);

	/**
	 * WebViewStarter is the JavaFX startup task, so it runs before any task posted later, also
	 * before those posted while the new JFXPanel lets the Swing thread handle events.
	 */
	public final void startBrowser(StatusListener listener) {
		this.listener = listener;
		
		// keep the JavaFX runtime when a window's panel goes, for the browser of the next window
		Platform.setImplicitExit(false);
		// start the JavaFX runtime and build the browser on its thread, and wait for that: the
		// JFXPanel below must not initialize JavaFX's node classes while the WebView does
		PlatformImpl.startup(new WebViewStarter(this));
		PlatformImpl.runAndWait(() -> { });

		// create a swing panel for the JFX control
		fxPanel = new JFXPanel();
		setLayout(new BorderLayout());
		add(fxPanel, BorderLayout.CENTER);
		Platform.runLater(new SceneTask(this));
	}

	@Override
	public final boolean canGoBack() {
		return this.canGoBack;
	}

	@Override
	public final boolean canGoForward() {
		return this.canGoForward;
	}

	@Override
	public final void goBack() {
		Platform.runLater(backTask);
	}

	@Override
	public final void goForward() {
		Platform.runLater(forwardTask);
	}

	@Override
	public final void reload() {
		// run the task on the JavaFX runtime thread
		Platform.runLater(reloadTask);
	}

	@Override
	public final void stopLoading() {
		// run the task on the JavaFX runtime thread
		Platform.runLater(stopTask);
	}

	/**
	 * The load is posted, so it runs after any task queued before it.
	 */
	public final void load(String url) {
		// go the given URL
		Platform.runLater(new LoadPageTask(this, url));
	}

	/**
	 * POSTs data as a form body and loads the response text as HTML in the browser. Errors are
	 * only printed.
	 */
	@Override
	public final void post(String url, byte[] data) {
		try {
			URL serviceUrl = new URL(url);

			// send a form-encoded POST request
			HttpURLConnection httpConn = (HttpURLConnection) serviceUrl.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);

			// find the first zero byte in the data
			int chIndex;
			int chMin = 0;
			int chMax = data.length;
			// Stops at the first zero byte, or at data.length when there is none.
			for (chIndex = chMin; (chIndex < chMax) && (0 != data[chIndex]); chIndex += 1)
				;

			// send only what follows the zero byte, if there is one
			if (chIndex < chMax) {

				// skip the zero byte; the body ends at the next zero byte
				chIndex += 1;
				for (chMax = chIndex; (chMax < data.length) && (0 != data[chMax]); chMax += 1)
					;

				// output to the socket
				httpConn.getOutputStream().write(data, chIndex, chMax - chIndex);
			}
			else {
				// output to the socket
				httpConn.getOutputStream().write(data);
			}

			// finish the request
			httpConn.getOutputStream().flush();
			httpConn.getOutputStream().close();

			// read the response content
			InputStream responseStream = httpConn.getInputStream();
			// Decoded with the platform default charset.
			InputStreamReader responseReader = new InputStreamReader(responseStream);
			BufferedReader responseBuffer = new BufferedReader(responseReader);

			// read the response text
			String responseText = "";
			StringBuilder sbTokenFile = new StringBuilder();
			String responseLine;
			int cbResponse = httpConn.getContentLength();
			String contentType = httpConn.getContentType();

			// join the response lines
			while ((responseLine = responseBuffer.readLine()) != null) {

				// grab it
				sbTokenFile.append(responseLine).append('\n');
			}
			responseBuffer.close();

			// the response text
			responseText = sbTokenFile.toString();

			// show the response in the browser
			Platform.runLater(new LoadContentTask(this, responseText));
		}
		catch (Throwable err) {
			err.printStackTrace();
		}
	}

	/**
	 * The image is the panel's current size; a zero width or height makes the BufferedImage
	 * constructor throw.
	 */
	@Override
	public final BufferedImage getSnapshot() {
		// get the current position
		Rectangle panelBounds = this.getBounds();

		// create a copy at our current size
		BufferedImage targetImage = new BufferedImage((int) panelBounds.getWidth(), (int) panelBounds.getHeight(), BufferedImage.TYPE_INT_ARGB);

		// paint the panel into the image
		Graphics drawContext = targetImage.getGraphics();
		drawContext.translate(-panelBounds.x, -panelBounds.y);
		paint(drawContext);
		drawContext.dispose();

		// return the current UI state
		return targetImage;
	}
}
