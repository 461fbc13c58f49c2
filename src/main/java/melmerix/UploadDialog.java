package melmerix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Uploads a file to the server and shows the progress. Mode 0 sends an image for the whiteboard,
 * mode 1 a presentation that the server converts into slides. The final reply (the image URL, or
 * the manifest: first page URL, page count and page formats on CRLF lines) goes to the frame's
 * handleMessage with the mode; null reports a failure. Replies are cached per file, so a file
 * that did not change since its upload is not sent again.
 */
@SuppressWarnings("serial")
public final class UploadDialog extends javax.swing.JDialog {

	/** Largest file accepted per mode; mode 0 has no limit. */
	static final long[] maxFileSizes = { 0, 50L * 1024 * 1024 };

	/** File name endings accepted per mode, in lower case. */
	static final String[][] filterExtensions = {
		{ ".jpg", ".jpeg", ".png", ".gif" },
		{ ".ppt", ".pptx", ".pps", ".ppsx", ".odp", ".pdf" } };

	/** Bundle keys of the file chooser's filter description per mode. */
	static final String[] filterKeys = { "Image_Files", "Presentation_Files" };

	/** Cached replies, one node per uploaded file with its time stamp (t) and reply (u). */
	final Preferences prefs = melmeRix.prefs.node("uploads");

	private MainFrame owner;
	int mode;
	private UploadRequest request;
	private File directory;

	JButton cancelButton;
	private JLabel messageLabel;
	private JProgressBar progressBar;

	public UploadDialog(MainFrame parent, boolean modal) {
		super(parent, modal);
		this.owner = parent;
		ComponentActionListener handler = new ComponentActionListener(this);

		setTitle("Upload");
		setResizable(false);

		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		messageLabel = new JLabel(" ");
		panel.add(messageLabel, BorderLayout.NORTH);
		progressBar = new JProgressBar(0, 1000);
		panel.add(progressBar, BorderLayout.CENTER);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(handler);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(cancelButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(panel, BorderLayout.CENTER);
		addComponentListener(handler);
		pack();
		setSize(360, getHeight());
	}

	/**
	 * Lets the user pick a file of the mode's kind, then uploads it.
	 */
	public final void chooseFile(int mode) {
		this.mode = mode;
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new UploadFileFilter(this));
		ImagePreviewLabel preview = new ImagePreviewLabel(this);
		chooser.setAccessory(preview);
		chooser.addPropertyChangeListener(preview);
		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(getOwner())) {
			directory = chooser.getCurrentDirectory();
			upload(chooser.getSelectedFile(), mode);
		}
	}

	/**
	 * Shows the dialog while the file is sent; the upload starts once the dialog is shown.
	 */
	public final void upload(File file, int mode) {
		this.mode = mode;
		request = new UploadRequest(this);
		request.file = file;
		// one cache entry per server and file
		request.cacheKey = Integer.toHexString((owner.serverHost + "|" + file.getAbsolutePath()).hashCode());
		request.properties = new HashMap();
		request.properties.put("client", Integer.toHexString(owner.clientId));
		request.properties.put("mode", Integer.toString(mode));
		request.properties.put(file.getName(), file);
		try {
			request.url = new URL(owner.serverHost + "?op=upload");
		}
		catch (Throwable t) {
			t.printStackTrace();
			owner.handleMessage(mode, null);
			return;
		}
		messageLabel.setText("Uploading " + file.getName());
		progressBar.setValue(0);
		setVisible(true);
	}

	/**
	 * A cached reply for an unchanged file is used as it is (cached), or polled again when the
	 * conversion had not finished (converting). A changed file is uploaded again.
	 */
	final void checkCache(UploadRequest request) throws Exception {
		if (!prefs.nodeExists(request.cacheKey)) {
			return;
		}
		request.prefs = prefs.node(request.cacheKey);
		String reply = request.prefs.get("u", null);
		if ((null == reply) || (request.prefs.getLong("t", 0) != request.file.lastModified())) {
			return;
		}
		request.reply = reply;
		if (reply.indexOf("checkppt2") > 0) {
			request.converting = true;
		}
		else {
			request.cached = true;
		}
	}

	/**
	 * Reads the reply of a conversion poll into data and returns its length, or -1 on failure.
	 */
	static int fetchUrl(String url, byte[] data) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setUseCaches(false);
			InputStream input = connection.getInputStream();
			int length = 0;
			int n;
			while ((length < data.length) && ((n = input.read(data, length, data.length - length)) > 0)) {
				length += n;
			}
			input.close();
			return length;
		}
		catch (Throwable t) {
			t.printStackTrace();
			return -1;
		}
	}

	/**
	 * Progress from UploadThread: 0 to 1000 is the share sent (or the time to the next conversion
	 * poll), 1002 starts the conversion, 1001 is done and -1 failed.
	 */
	final void update(int code) {
		if (request.cancelled) {
			return;
		}
		if (1001 == code || code < 0) {
			setVisible(false);
			owner.handleMessage(mode, (code < 0) ? null : request.reply);
		}
		else if (1002 == code) {
			messageLabel.setText("Converting " + request.file.getName());
		}
		else {
			progressBar.setValue(code);
		}
	}

	static final void onCancel(UploadDialog dialog, ActionEvent e) {
		dialog.request.cancelled = true;
		dialog.setVisible(false);
	}

	static final void onShown(UploadDialog dialog, ComponentEvent e) {
		new UploadThread(dialog, dialog.request).start();
	}
}
