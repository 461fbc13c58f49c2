/*
 * Hosts an embedded web page view for presentations and browsing, with a navigation toolbar, slide
 * controls and an editable address combo. Pages are shown by either a native canvas from
 * BrowserFactory (browser) or a BrowserBridge (fxBrowser); most operations test both and use
 * whichever is non-null, and when neither exists a notice label fills the host panel. Address
 * changes reported by the renderers reach setCurrentUrl, which calls onPageLoaded to update the
 * buttons, the combo label, the slide selection and the recorder, and, when sync browsing is on,
 * to send the page key to the controller. Pages arriving from the controller enter through load
 * and loadWithPost, and slide navigation builds each slide address from slideBase plus a number.
 */
package melmerix;

import com.webrenderer.BrowserFactory;
import com.webrenderer.IBrowserCanvas;
import com.webrenderer.event.BrowserEvent;
import com.webrenderer.event.BrowserListener;
import com.webrenderer.event.JavascriptEvent;
import com.webrenderer.event.JavascriptListener;
import com.webrenderer.event.MouseEvent;
import com.webrenderer.event.MouseListener;
import com.webrenderer.event.NetworkEvent;
import com.webrenderer.event.NetworkListener;
import com.webrenderer.event.PromptEvent;
import com.webrenderer.event.PromptListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.SoftBevelBorder;

/**
 * Registers itself for browser, script, mouse, network, prompt and status events; most of those
 * handlers are empty, and script and prompt dialogs are blocked whenever they are reported.
 */
public final class PresentationPanel extends JPanel
		implements BrowserListener,
			JavascriptListener,
			MouseListener,
			NetworkListener,
			PromptListener,
			StatusListener {

	/**
	 * Native browser canvas; null until createBrowser succeeds, and reset to null if setup throws.
	 */
	IBrowserCanvas browser = null;
	/**
	 * Alternate renderer that this class never assigns; reload, stop, back, forward, posting and
	 * snapshots prefer it, while loadUrl and focusPage prefer browser.
	 */
	BrowserBridge fxBrowser = null;
	MainFrame controller;

	/**
	 * Last known top-level address, set by setCurrentUrl and by top-frame navigation in
	 * onBeforeNavigate, and sent once when sync browsing turns on.
	 */
	String currentUrl;
	/**
	 * Text last reported by onLinkChange or onStatusText, read later by the queued
	 * linkStatusUpdater.
	 */
	String linkUrl;
	boolean toolbarVisible;
	private boolean whiteboardButtonVisible;
	private Pattern storePattern;
	/**
	 * Slide number of the shown page when it belongs to the loaded slide set, otherwise -1;
	 * openCurrentPage then shows that whiteboard page instead of taking a snapshot.
	 */
	private int storePageIndex = -1;
	private boolean syncBrowsing;
	private Timer pollTimer;
	JTextField urlField;
	/**
	 * Epoch milliseconds until which onLoadIntercept lets new windows open with the toolbar
	 * hidden; 0 means the window has passed.
	 */
	private long popupsAllowedUntil = 0;
	private Runnable linkStatusUpdater = new LinkStatusTask(this);
	/**
	 * Created once with 99 entries by the first populateSlides call; null before that.
	 */
	private JRadioButtonMenuItem[] slideItems;
	/**
	 * One-based slide number; 0 means no slide is selected.
	 */
	private int currentSlide;
	int slideCount;
	private String slideBase;
	/**
	 * Static, so only the first native-browser load in the whole process sets up popup parenting
	 * and the context menu.
	 */
	private static boolean firstLoad = true;
	private boolean canGoBack = false;
	private boolean canGoForward = false;
	/**
	 * Set before onPageLoaded changes the combo selection, so the comboBoxChanged event this
	 * causes does not load the page again.
	 */
	boolean ignoreComboChange = false;
	/**
	 * Start time of the last top-frame navigation, used by onBeforeNavigate to skip frame loads
	 * that follow it too closely.
	 */
	private long topFrameStart = System.currentTimeMillis();

	JButton backButton;
	JButton cachedButton;
	JButton forwardButton;
	JButton nextButton;
	JButton presentationsButton;
	JButton previousButton;
	JButton reloadButton;
	JButton jumpButton;
	JButton whiteboardButton;
	private ButtonGroup slideGroup;
	JComboBox urlCombo;
	private JPanel toolbarPanel;
	private JSeparator separator;
	JPopupMenu slideMenu;
	public Panel browserHost;
	JPanel contentPanel;
	private JToolBar navToolBar;

	/**
	 * Creates new form PresentationPanel
	 */
	public PresentationPanel(MainFrame c) {
		this.controller = c;
		storePattern = Pattern.compile("^.+/store/.+/x\\d+.htm$");
		initComponents();
		// An editable combo edits through a text field, so the select-all focus listener goes on
		// that field rather than on the combo.
		urlField = (JTextField)urlCombo.getEditor().getEditorComponent();
		urlField.addFocusListener(new SelectAllOnFocusListener(this));
		// No history exists yet; onLocationChange and onPageLoaded enable these buttons later.
		forwardButton.setEnabled(false);
		backButton.setEnabled(false);

		// Three start paths: Java 7 defers setup to the event queue through PanelLoaderTask,
		// 32-bit Windows or Mac creates the native browser now, and every other platform shows the
		// notice at once.
		if (melmeRix.isJava7) {
			SwingUtilities.invokeLater(new PanelLoaderTask(this));
		}
		else if (melmeRix.isWindows32Bit || melmeRix.isMac32Bit) {
			createBrowser();
		}
		else {
			showFallbackIfNoBrowser();
		}

		// With slideCount and currentSlide both 0 this disables previous, next and jump, and
		// reports both slide directions as disabled to the controller.
		updateNavButtons();
	}

	/**
	 * Builds the layout: the browser host inside a lowered-bevel content panel in the centre and a
	 * fixed toolbar along the top; every button and the combo share one ToolbarActionHandler.
	 */
	private void initComponents() {
		slideMenu = new JPopupMenu();
		slideGroup = new ButtonGroup();
		contentPanel = new JPanel();
		browserHost = new Panel();
		toolbarPanel = new JPanel();
		navToolBar = new JToolBar();
		backButton = new JButton();
		forwardButton = new JButton();
		whiteboardButton = new JButton();
		separator = new JSeparator();
		presentationsButton = new JButton();
		cachedButton = new JButton();
		previousButton = new JButton();
		jumpButton = new JButton();
		nextButton = new JButton();
		urlCombo = new JComboBox<>();
		reloadButton = new JButton();

		ToolbarActionHandler handler = new ToolbarActionHandler(this);

		setFont(new Font("SansSerif", Font.PLAIN, 11));
		setMinimumSize(new Dimension(100, 31));
		setLayout(new BorderLayout());

		contentPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		contentPanel.setLayout(new BorderLayout());

		browserHost.setLayout(new BorderLayout());
		contentPanel.add(browserHost, "Center");

		add(contentPanel, "Center");

		toolbarPanel.setLayout(new BorderLayout());

		navToolBar.setFloatable(false);
		navToolBar.setRollover(true);
		navToolBar.setBorderPainted(false);

		backButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/navback.png")));
		backButton.setToolTipText(melmeRix.getString("Go_Back"));
		backButton.addActionListener(handler);
		navToolBar.add(backButton);

		forwardButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/navforward.png")));
		forwardButton.setToolTipText(melmeRix.getString("Go_Forward"));
		forwardButton.addActionListener(handler);
		navToolBar.add(forwardButton);

		whiteboardButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/browserwhiteboard.png")));
		whiteboardButton.setToolTipText(melmeRix.getString("Open_Page_in_Whiteboard"));
		whiteboardButton.addActionListener(handler);
		navToolBar.add(whiteboardButton);

		separator.setOrientation(SwingConstants.VERTICAL);
		separator.setMaximumSize(new Dimension(2, 100));
		navToolBar.add(separator);

		presentationsButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/barchart.png")));
		presentationsButton.setToolTipText(melmeRix.getString("Open_Presentation"));
		presentationsButton.addActionListener(handler);
		navToolBar.add(presentationsButton);

		cachedButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/droparrow.png")));
		cachedButton.setToolTipText(melmeRix.getString("Cached_Presentations"));
		cachedButton.addActionListener(handler);
		navToolBar.add(cachedButton);

		previousButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/slideprev.png")));
		previousButton.setToolTipText(melmeRix.getString("Previous_Slide"));
		previousButton.addActionListener(handler);
		navToolBar.add(previousButton);

		// The slide menu also opens on the jump button's popup trigger, apart from the click
		// handled in jumpButtonActionPerformed.
		jumpButton.setComponentPopupMenu(slideMenu);
		jumpButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/slidemenu.png")));
		jumpButton.setToolTipText(melmeRix.getString("Jump_to_slide"));
		jumpButton.addActionListener(handler);
		navToolBar.add(jumpButton);

		nextButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/slidenext.png")));
		nextButton.setToolTipText(melmeRix.getString("Next_Slide"));
		nextButton.addActionListener(handler);
		navToolBar.add(nextButton);

		// Editable, so a typed address arrives as a comboBoxEdited action, while picking a listed
		// item arrives as comboBoxChanged.
		urlCombo.setEditable(true);
		urlCombo.setFont(new Font("SansSerif", Font.PLAIN, 12));
		urlCombo.addActionListener(handler);
		navToolBar.add(urlCombo);

		reloadButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/navrefresh.png")));
		reloadButton.setToolTipText(melmeRix.getString("Reload"));
		reloadButton.addActionListener(handler);
		navToolBar.add(reloadButton);

		toolbarPanel.add(navToolBar, "Center");

		add(toolbarPanel, "North");
	}

	/**
	 * pollTimer is only created during native browser setup, so it may still be null here.
	 */
	final void close() {
		if (pollTimer != null) {
			pollTimer.stop();
		}
	}

	final void setDropHandler(TransferHandler h) {
		this.setTransferHandler(h);
	}

	final void reload() {
		// fxBrowser takes precedence here, while loadUrl tries browser first.
		if (this.fxBrowser != null) {
			this.fxBrowser.reload();
		}
		else if (this.browser != null) {
			browser.reload(0);
		}
	}

	/**
	 * The slide buttons and the cached-presentations button appear only in mini mode; the native
	 * browser's default context menu follows the toolbar visibility.
	 */
	final void setPermissions(boolean toolbarVisible, boolean whiteboardButtonVisible, boolean isMiniMode) {
		this.toolbarVisible = toolbarVisible;
		this.whiteboardButtonVisible = whiteboardButtonVisible;

		whiteboardButton.setVisible(this.whiteboardButtonVisible);
		navToolBar.setVisible(this.toolbarVisible);
		presentationsButton.setVisible(isMiniMode);
		previousButton.setVisible(isMiniMode);
		jumpButton.setVisible(isMiniMode);
		nextButton.setVisible(isMiniMode);
		cachedButton.setVisible(isMiniMode);
		if (this.browser != null) {
			this.browser.enableDefaultContextMenu(this.toolbarVisible);
		}
	}

	final void setSyncBrowsing(boolean enable) {
		// Acts only on a change, so repeating the current setting sends nothing.
		if (enable != syncBrowsing) {
			syncBrowsing = enable;
			if (syncBrowsing && currentUrl != null && currentUrl.length() > 0) {
				// The current page is sent once when sync browsing turns on, with an empty target.
				// Turning it off sends nothing.
				String key = "^" + currentUrl;
				controller.sendRequest(key, null);
			}
		}
	}

	final void loadUrl(String url) {
		// Add http:// if it is missing in the URL
		if (!url.startsWith("http:") && !url.startsWith("https:")) {
			url = "http://" + url;
		}

		if (this.browser != null) {
			browser.loadURL(url);
		}
		else if (this.fxBrowser != null) {
			this.fxBrowser.load(url);
		}
	}

	/**
	 * Opens the given URL.
	 * @param url to open
	 */
	public final void navigate(String url) {
		loadUrl(url);
	}

	/**
	 * Creates the platform's native browser through BrowserFactory, puts its canvas in the host
	 * panel, registers this panel for its events and starts a one-second timer. Any throwable
	 * during setup is printed and leaves browser null, so the notice in finally appears.
	 */
	private void createBrowser() {
		try {
			browser = null;
			BrowserFactory.setLicenseData("YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
			if (melmeRix.isWindows32Bit) {
				browser = BrowserFactory.spawnInternetExplorer();
			}
			else if (melmeRix.isMac32Bit) {
				browser = BrowserFactory.spawnSafari();
				if (browser != null) {
					browser.setPrefProperty("enable.synthetic_key_output", true);
				}
			}
			browser.showScrollBars(true);
			// Popups are allowed at the library level; onLoadIntercept then blocks them case by
			// case.
			browser.allowPopups(true);
			browserHost.add("Center", browser.getCanvas());
			browser.addJavascriptListener(this);
			browser.addBrowserListener(this);
			browser.addNetworkListener(this);
			browser.addMouseListener(this);
			browser.addPromptListener(this);

			// Fires every 1000 ms on the Swing event thread until close stops it.
			this.pollTimer = new Timer(1000, new UrlPollListener(this));
			this.pollTimer.start();
		}
		catch (Throwable t) {
			t.printStackTrace();
			browser = null;
		}
		finally {
			// This runs on success and on failure, and adds the message only when neither browser
			// nor fxBrowser exists.
			showFallbackIfNoBrowser();
		}
	}

	/**
	 * Hides the toolbar and puts a centred HTML notice into the host panel when no renderer
	 * exists.
	 */
	final void showFallbackIfNoBrowser() {
		if (this.fxBrowser == null && this.browser == null) {
			navToolBar.setVisible(false);
			this.browserHost.add(new JLabel("<html>" +
				"<h3>The embedded browser requires Java 7.</h3>" +
				"<h3>First, install the latest Software Updates for your operating system.</h3>" +
				"<h3>Then visit <a href=\"http://java.com\">http://java.com</a> and upgrade to the latest version of Java.</h3></html>",
				SwingConstants.CENTER));
		}
	}

	/**
	 * Example: with slideCount 5, slide 1 enables next and jump only, slide 5 enables previous and
	 * jump only, and slide 3 enables all three; the controller receives the same previous and next
	 * flags.
	 */
	private void updateNavButtons() {
		boolean enablePrev = (this.currentSlide > 1);
		boolean enableNext = (this.currentSlide < this.slideCount);
		boolean enableJump = (this.slideCount > 0);
		previousButton.setEnabled(enablePrev);
		jumpButton.setEnabled(enableJump);
		nextButton.setEnabled(enableNext);
		controller.updateSlideNav(enablePrev, enableNext);
	}

	final void showSlide(int slideNumber) {
		if (slideNumber <= 0 || slideNumber > slideCount) {
			return;
		}
		this.loadWithPost(null, this.slideBase + slideNumber + ".htm", null);
		this.selectSlide(slideNumber);
	}

	/**
	 * Moves the selection without loading a page; onPageLoaded calls it when the browser itself
	 * reports a slide page.
	 */
	private void selectSlide(int slideNumber) {
		if (slideNumber <= 0 || slideNumber > slideCount) {
			return;
		}
		this.currentSlide = slideNumber;
		// Menu items are indexed from 0 and slides from 1; slides past the menu's last item have none.
		int slideOffset = slideNumber - 1;
		// Slides above 99 have no menu item, so only currentSlide and the buttons change for them.
		if (slideOffset < slideItems.length && !slideItems[slideOffset].isSelected()) {
			slideItems[slideOffset].setSelected(true);
		}
		this.updateNavButtons();
	}

	final void previousSlide() {
		showSlide(this.currentSlide - 1);
	}

	final void nextSlide() {
		showSlide(this.currentSlide + 1);
	}

	/**
	 * Populates the slide menu from the first slide URL and the slide count.
	 * @param items slide URL and slide count, each followed by a line break
	 */
	public final void populateSlides(String items) {
		// The menu holds at most 99 items; larger counts still allow next and previous past the
		// menu.
		final int maxItems = 99;
		// Reset first, so input that fails the checks below leaves no slides.
		this.slideCount = 0;

		// slideItems is non-null whenever currentSlide is above 0, because a slide can only be
		// selected after populateSlides has built the array and set slideCount.
		if (this.currentSlide > 0 && this.currentSlide <= slideItems.length && slideItems[this.currentSlide - 1].isSelected()) {
			slideItems[this.currentSlide - 1].setSelected(false);
			this.currentSlide = 0;
		}

		int lineBreak1 = items.indexOf('\r');
		int lineBreak2 = items.indexOf('\r', lineBreak1 + 1);
		if (lineBreak1 <= 0 || lineBreak2 <= lineBreak1) {
			return;
		}

		String url = items.substring(0, lineBreak1);
		String count = items.substring(lineBreak1 + 2, lineBreak2);

		this.slideBase = url.substring(0, url.lastIndexOf('.') - 1);

		if (slideItems == null) {
			// A heavyweight popup is needed so the menu can appear over the native canvas, which
			// is an AWT component.
			slideMenu.setLightWeightPopupEnabled(false);
			MenuNumberListener menuListener = new MenuNumberListener(this);
			slideItems = new JRadioButtonMenuItem[maxItems];
			for (int i = 0; i < maxItems; i++) {
				slideItems[i] = new JRadioButtonMenuItem(Integer.toString(i + 1));
				slideItems[i].addActionListener(menuListener);
				// The shared ButtonGroup keeps at most one slide item selected.
				slideGroup.add(slideItems[i]);
			}
		}

		// A non-numeric count throws NumberFormatException, leaving slideCount 0 and the old menu
		// items in place.
		this.slideCount = Integer.parseInt(count);

		int sliceSize = Math.min(this.slideCount, slideItems.length);
		slideMenu.removeAll();
		for (int i = 0; i < sliceSize; i++) {
			slideMenu.add(slideItems[i]);
		}

		updateNavButtons();
	}

	/**
	 * Sends the current page to the whiteboard: a slide of the loaded set by its number, an image
	 * by file or address, and any other page as a PNG snapshot written to
	 * AnnotationPanel.snapshotPath and opened as a document.
	 */
	final void openCurrentPage() {
		if (this.browser == null && this.fxBrowser == null) {
			return;
		}

		String url = this.currentUrl;
		if (url == null || 0 == url.length()) {
			return;
		}

		boolean isFile = url.startsWith("file:");
		if (this.storePageIndex >= 0) {
			this.controller.whiteboardHandler.showPage(this.storePageIndex);
			return;
		}

		boolean isImage = url.endsWith(".jpg") || url.endsWith(".jpeg") ||
			url.endsWith(".png") || url.endsWith(".gif");

		if (isImage) {
			if (isFile) {
				// file: addresses are turned into a File through a URI, so percent-escapes in the
				// address are decoded.
				controller.openDocument(new File(URI.create(url)), 0);
			}
			else {
				this.controller.whiteboardHandler.loadImage(url);
			}
		}
		else {
			try {
				BufferedImage buff = null;
        // The visible page area is the host size less the controller's scrollbar width in each
        // direction; for example 800 by 600 with a 16-pixel bar gives 784 by 584.
        Rectangle b = browserHost.getBounds();
        int scroll = controller.getScrollbarWidth();
        b.width -= scroll;
        b.height -= scroll;
				if (this.fxBrowser != null) {
					// The fxBrowser snapshot is used uncropped; only the native capture is
					// trimmed.
					buff = this.fxBrowser.getSnapshot();
				}
				else if (this.browser != null) {
					buff = this.browser.saveToBufferedImage(false, false);
					// trim off the scrollbar space
					buff = buff.getSubimage(0, 0, b.width, b.height);
				}
        
				File outFile = new File(AnnotationPanel.snapshotPath);
				ImageIO.write(buff, "PNG", outFile);
				this.controller.openDocument(outFile, 0);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	final void load(String urlHeader, byte[] postData) {
		if (melmeRix.tabsPercent == 0) {
			return;
		}
		// Incoming requests are only followed while this panel does not send its own navigation.
		if (!this.syncBrowsing) {
			int pipeIndex = urlHeader.indexOf('^');
			String target = pipeIndex >= 0 ? urlHeader.substring(0, pipeIndex) : "";
			String pageUrl = urlHeader.substring(pipeIndex + 1);
			loadWithPost(target, pageUrl, postData);
		}
	}

	/**
	 * Opens a 4-second window in which onLoadIntercept lets new windows through with the toolbar
	 * hidden.
	 */
	private void allowPopupsBriefly() {
		this.popupsAllowedUntil = System.currentTimeMillis() + 4000;
	}

	/**
	 * Loads a top-level page, as a form post when post data is present; named frame targets and a
	 * missing renderer end the call at once.
	 */
	private void loadWithPost(String target, String url, byte[] postData) {
		if (this.fxBrowser == null && this.browser == null) {
			return;
		}

		boolean isFrame = (target != null && target.length() > 0);

		if (isFrame) {
			// frame targets are ignored
			return;
		}

		// For the native browser, the first load in the process sets up popup parenting and may
		// turn off the context menu; each later load stops whatever page is still loading.
		if (this.fxBrowser == null && this.browser != null) {
			if (PresentationPanel.firstLoad) {
				PresentationPanel.firstLoad = false;
				if (!this.toolbarVisible) {
					this.browser.enableDefaultContextMenu(false);
				}
				this.browser.setPopupParentWindow(true);
			}
			else if (target == null || 0 == target.length()) {
				this.browser.stopLoad();
			}
		}

		// Null or fewer than 3 bytes is treated as no body, and the page loads by plain GET.
		if (postData == null || postData.length < 3) {
			allowPopupsBriefly();
			loadUrl(url);
			return;
		}

		if (this.fxBrowser != null) {
			this.fxBrowser.post(url, postData);
			return;
		}

		// Splits at the first zero byte: the bytes before it become the header string and the
		// bytes after it, less the trailing terminator, become the body. With a 5-byte header and
		// body a=1, the 10-byte array has its zero at 5, and 10 - 5 - 2 gives a 3-byte body.
		// Without a zero byte the whole array is the body and the default header is kept.
		int dataLength = postData == null ? 0 : postData.length;
		// post data holds the content type header, a zero byte, then the body
		String contentType = "Content-Type: application/x-www-form-urlencoded\r\n";
		byte[] bytePost;
		int i = 0;
		for (i = 0; i < dataLength; i++) {
			if (0 == postData[i]) {
				break;
			}
		}
		if (i < dataLength) {
			int endIndex = i;
			int remainingSize = postData.length - i - 2;
			byte[] typeBytes = new byte[endIndex];
			byte[] remainingBytes = new byte[remainingSize];
			System.arraycopy(postData, 0, typeBytes, 0, endIndex);
			System.arraycopy(postData, endIndex + 1, remainingBytes, 0, remainingBytes.length);
			try {
				// If decoding fails the default form header stays in place.
				contentType = new String(typeBytes, "US-ASCII");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			bytePost = remainingBytes;
		}
		else {
			bytePost = postData;
		}

		if (target == null || 0 == target.length()) {
			target = "_top";
		}

		allowPopupsBriefly();
		browser.loadURL(0, url, bytePost, target, contentType);
	}

	/**
	 * Callback with the new fxBrowser address; refreshes the history flags and buttons before
	 * passing the address on.
	 */
	public final void onLocationChange(String url) {
		this.canGoBack = this.fxBrowser.canGoBack();
		this.canGoForward = this.fxBrowser.canGoForward();
		backButton.setEnabled(canGoBack);
		forwardButton.setEnabled(canGoForward);
		controller.updateBrowserNav(canGoForward, canGoBack);
		setCurrentUrl(url);
	}

	/**
	 * Reads the native browser's address and history flags; the buttons only change inside
	 * onPageLoaded, which runs only when the address differs.
	 */
	final void refreshUrl() {
		String url = this.browser.getURL();
		this.canGoBack = this.browser.canGoBack();
		this.canGoForward = this.browser.canGoForward();
		setCurrentUrl(url);
	}

	/**
	 * The comparison ignores letter case, so an address differing from currentUrl only in case is
	 * not a new page; a new one is handled as a top-level load with empty target and no post data.
	 */
	private void setCurrentUrl(String url) {
		if (url != null && (this.currentUrl == null || 0 != url.compareToIgnoreCase(this.currentUrl))) {
			this.currentUrl = url;
			this.onPageLoaded("", url, null);
		}
	}

	/**
	 * Updates history buttons, the combo label, the slide selection, scroll bars, recording and
	 * sync sending for a newly shown page.
	 */
	final void onPageLoaded(String target, String url, byte[] postData) {
		boolean isSlidePage = false;
		boolean isLocal = false;

		backButton.setEnabled(canGoBack);
		forwardButton.setEnabled(canGoForward);
		controller.updateBrowserNav(canGoForward, canGoBack);

		if (0 == target.length()) {
			this.storePageIndex = -1;
			// Set before any selection change below, so the comboBoxChanged event that follows is
			// skipped.
			this.ignoreComboChange = true;
			String lowerUrl = url.toLowerCase();
			if (lowerUrl.startsWith("file:") || lowerUrl.startsWith("c:") || lowerUrl.startsWith("/")) {
				isLocal = true;
				urlCombo.setSelectedItem(" - Local Content - ");
			}
			else if (this.storePattern.matcher(url).matches()) {
				isSlidePage = true;
				int slideNumber = Integer.parseInt(url.substring(url.lastIndexOf("/x") + 2, url.length() - 4));
				urlCombo.setSelectedItem(" - " + slideNumber + " - ");
				// Only pages under the current slideBase belong to the loaded set and move the
				// slide selection.
				if (this.slideBase != null && url.startsWith(this.slideBase)) {
					this.storePageIndex = slideNumber;
					this.selectSlide(this.storePageIndex);
				}
			}
			else if (null != controller.serverHost && 0 == url.compareToIgnoreCase(controller.serverHost)) {
				urlCombo.setSelectedItem(" - Text Log - ");
			}
			else {
				urlCombo.setSelectedItem(url);
			}
		}

		// On Windows, hide the scroll bars on slide pages
		if (melmeRix.isWindows && this.browser != null) {
			// Each branch runs only when visibility must change, so the reload it starts finds the
			// scroll bars already right and does not toggle again.
			if (isSlidePage && this.browser.isScrollBarsVisible()) {
				this.browser.showScrollBars(false);
				this.browser.reload(0);
			}
			else if (!isSlidePage && !this.browser.isScrollBarsVisible()) {
				this.browser.showScrollBars(true);
				this.browser.reload(0);
			}
		}

		// Key sent to the controller: target, caret, URL, the layout that load splits apart.
		String key = target + "^" + url;

		// Record the page independent of the logging setting
		if (!isLocal && this.controller.recording && !this.controller.recordingPaused) {
			if (isSlidePage) {
				this.controller.recorder.recordSlidePage(url);
			}
			else {
				String store = null;
				// An empty target is recorded as null.
				if (target != null && target.length() > 0) {
					store = target;
				}
				this.controller.recorder.recordPage(store, url);
			}
		}

		// Local pages are never recorded or sent.
		if (!isLocal && syncBrowsing) {
			this.controller.sendRequest(key, postData);
		}
	}

	/**
	 * Records what the native browser shows now, as a slide page when it matches storePattern;
	 * fxBrowser is not consulted.
	 */
	final void recordPage() {
		if (this.browser == null) {
			return;
		}
		String url = this.browser.getURL();
		if (url == null || 0 == url.length()) {
			return;
		}
		Matcher storeMatcher = this.storePattern.matcher(url);
		if (storeMatcher.matches()) {
			this.controller.recorder.recordSlidePage(url);
		}
		else {
			this.controller.recorder.recordPage(null, url);
		}
	}

	final void stop() {
		if (this.fxBrowser != null) {
			this.fxBrowser.stopLoading();
		}
		else if (this.browser != null) {
			this.browser.stopLoad();
		}
	}

	final void goBackPage() {
		// fxBrowser is sent back without a canGoBack check.
		if (this.fxBrowser != null) {
			this.fxBrowser.goBack();
		}
		else if (this.browser != null && this.browser.canGoBack()) {
			this.browser.goBack();
		}
	}

	final void goForwardPage() {
		// fxBrowser is sent forward without a canGoForward check.
		if (this.fxBrowser != null) {
			this.fxBrowser.goForward();
		}
		else if (this.browser != null && this.browser.canGoForward()) {
			this.browser.goForward();
		}
	}

	/**
	 * Network events are not used; these empty bodies only satisfy NetworkListener.
	 */
	public final void onProgressChange(NetworkEvent event) {
	}

	public final void onDocumentLoad(NetworkEvent event) {
	}

	public final void onNetworkStatus(NetworkEvent event) {
	}

	public final void onNetworkError(NetworkEvent event) {
	}

	public final void onHTTPResponse(NetworkEvent event) {
	}

	public final void onHTTPInterceptHeaders(NetworkEvent event) {
	}

	public final void onDocumentComplete(NetworkEvent event) {
	}

	/**
	 * Only while sync browsing, queues a send to the controller for top-frame form posts and for
	 * named-frame loads that start at least 4 seconds after the last top-frame start and are not
	 * ad or markup frames. Plain top-frame loads only reset the timer and return.
	 */
	public final void onBeforeNavigate(BrowserEvent event) {
		if (!this.syncBrowsing) {
			return;
		}
		String postData = event.getPOSTData();
		String target = event.getTargetFrame();
		// An empty target and _top both mean the whole window.
		if (target == null || 0 == target.length() || 0 == target.compareToIgnoreCase("_top")) {
			target = "";
		}
		boolean hasPostData = postData != null && postData.length() > 3;
		boolean isFrame = target.length() > 0;
		boolean isTopFrame = event.isTopFrame();
		String url = event.getURL();
		if (isTopFrame) {
			// Every top-frame start resets the 4-second quiet period, even when nothing is sent.
			this.topFrameStart = System.currentTimeMillis();
			if (!hasPostData) {
				return;
			}
		}
		// Neither top-level nor a named frame: nothing to relay.
		if (!isTopFrame && !isFrame) {
			return;
		}
		long elapsed = System.currentTimeMillis() - this.topFrameStart;
		if (isFrame) {
			// ignore frame navigation within 4 seconds of the last top frame navigation
			if (elapsed < 4000) {
				return;
			}

			// ignore ad frames
			if (target.startsWith("google_ads_frame")) {
				return;
			}
			if (target.startsWith("turn_ad_call_frame")) {
				return;
			}

			// ignore targets that look like markup
			if (target.startsWith("<")) {
				return;
			}
		}
		if (isTopFrame) {
			// only change stored url on top level navigation
			this.currentUrl = url;
		}
		if (hasPostData) {
			try {
				byte[] typeBytes = "Content-Type: application/x-www-form-urlencoded\r\n".getBytes("US-ASCII");
				byte[] messageBytes = postData.getBytes("US-ASCII");
				// Room for header, body and two zero bytes, the layout loadWithPost splits at its
				// first zero.
				byte[] combined = new byte[typeBytes.length + messageBytes.length + 2];
				// content type header and body, each followed by a zero byte
				System.arraycopy(typeBytes, 0, combined, 0, typeBytes.length);
				combined[typeBytes.length] = 0;
				System.arraycopy(messageBytes, 0, combined, 1 + typeBytes.length, messageBytes.length);
				combined[1 + typeBytes.length + messageBytes.length] = 0;
				SwingUtilities.invokeLater(new SendRequestBodyTask(this, target, url, combined));
			}
			catch (Throwable t) {
			}
		}
		else {
            SwingUtilities.invokeLater(new SendRequestTask(this, target, url));
        }
	}

	public final void onContextMenu(BrowserEvent event) {
	}

	/**
	 * Hover links and status text share linkUrl and the same queued task.
	 */
	public final void onLinkChange(BrowserEvent event) {
		this.linkUrl = event.getLink();
		SwingUtilities.invokeLater(this.linkStatusUpdater);
	}

	public final void onStatusText(String message) {
		this.linkUrl = message;
		SwingUtilities.invokeLater(this.linkStatusUpdater);
	}

	/**
	 * file: loads are always blocked; other loads open only while the toolbar is visible or the
	 * window from allowPopupsBriefly is open.
	 */
	public final void onLoadIntercept(BrowserEvent event) {
		boolean isFile = event.getURL().startsWith("file:");
		boolean allowAsPopup = !isFile && (this.toolbarVisible || System.currentTimeMillis() <= this.popupsAllowedUntil);
		if (!allowAsPopup) {
			event.blockLoad();
		}
	}

	public final void onNavigationCancelled(BrowserEvent event) {
	}

	public final void onTitleChange(BrowserEvent event) {
	}

	public final void onURLChange(BrowserEvent event) {
	}

	public final void onJavascriptDialog(JavascriptEvent event) {
		event.blockDialog();
	}

	public final void onJavascriptStatusChange(JavascriptEvent event) {
	}

	public final void onClick(MouseEvent event) {
	}

	public final void onDoubleClick(MouseEvent event) {
	}

	public final void onMouseDown(MouseEvent event) {
	}

	public final void onMouseUp(MouseEvent event) {
	}

	public final void onPromptDialog(PromptEvent event) {
		event.blockPromptDialog();
	}

	final void focusAddress() {
		if (urlCombo.isVisible()) {
			urlCombo.grabFocus();
		}
	}

	/**
	 * fxBrowser is cast to an AWT container and its first child gets focus, so it needs at least
	 * one child.
	 */
	final void focusPage() {
		if (this.browser != null) {
			this.browser.grabFocus();
		} else if (this.fxBrowser != null) {
			((java.awt.Container) this.fxBrowser).getComponent(0).requestFocusInWindow();
		}
	}

	/**
	 * One action method per toolbar control, each delegating to the matching panel or controller
	 * operation.
	 */
	void backButtonActionPerformed(ActionEvent evt) {
		goBackPage();
	}

	void forwardButtonActionPerformed(ActionEvent evt) {
		goForwardPage();
	}

	void whiteboardButtonActionPerformed(ActionEvent evt) {
		openCurrentPage();
	}

	void presentationsButtonActionPerformed(ActionEvent evt) {
		controller.chooseFile(1);
	}

	void cachedButtonActionPerformed(ActionEvent evt) {
		// The cached-presentations menu opens at the presentations button's horizontal position,
		// along the top of the content panel.
		controller.showCachedMenu(contentPanel, presentationsButton.getX(), 0);
	}

	void previousButtonActionPerformed(ActionEvent evt) {
		previousSlide();
	}

	void jumpButtonActionPerformed(ActionEvent evt) {
		if (slideCount > 0) {
			// The menu opens over the browser host, at the jump button's horizontal position.
			slideMenu.show(browserHost, jumpButton.getX(), 0);
		}
	}

	void nextButtonActionPerformed(ActionEvent evt) {
		nextSlide();
	}

	/**
	 * Ignored when the toolbar is hidden or no renderer exists. An edited entry that is not a dash
	 * label moves to the top of the list and loads; a changed selection loads the chosen item, but
	 * only with the native browser and not when onPageLoaded has set ignoreComboChange.
	 */
	void urlComboActionPerformed(ActionEvent evt) {
		if (!toolbarVisible || (fxBrowser == null && browser == null)) {
			return;
		}
		String command = evt.getActionCommand();
		if (0 == command.compareTo("comboBoxEdited")) {
			String selectedItem = (String)urlCombo.getSelectedItem();
			System.out.println("commit url");
			// entries starting with a dash are labels, not URLs
			if (!selectedItem.startsWith(" -") && !selectedItem.startsWith("-")) {
				// Removing before inserting keeps a single copy of each address, with the newest
				// at index 0.
				urlCombo.removeItem(selectedItem);
				urlCombo.insertItemAt(selectedItem, 0);
				loadUrl(selectedItem);
			}
		}
		else if (0 == command.compareTo("comboBoxChanged")) {
			if (browser == null) {
				return;
			}
			if (ignoreComboChange) {
				ignoreComboChange = false;
				return;
			}
			loadUrl((String)urlCombo.getSelectedItem());
		}
	}

	void reloadButtonActionPerformed(ActionEvent evt) {
		reload();
	}
}
