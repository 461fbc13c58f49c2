package melmerix;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * A modal, borderless picker. The user drags from it onto a screen region, and on release that
 * region is saved as a PNG and the result goes to the listener.
 */
@SuppressWarnings("serial")
public final class WindowSnapshotDialog extends JDialog {

	Rectangle windowBounds = new Rectangle();
	boolean captured = false;
	SnapshotListener listener;

	String filePath;

	public WindowSnapshotDialog(String filePath, SnapshotListener listener) {
		try {
			// save the screenshot callback
			this.listener = listener;

			// save the PNG file path
			this.filePath = filePath;

			// center the window on the screen
			setLocationRelativeTo(null);

			// build the controls
			initializeGUI();
			// Sizes the dialog before its bounds are used to centre it below.
			pack();

			// use the screencast icon when there is no file to write
			if (filePath == null) {
				// With no file path the screencast icon is used, and since it is read next it also
				// becomes the cursor and the restored icon.
				iconLabel.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/screencast32.png")));
			}

			// prepare to change icons
			cameraIcon = ((ImageIcon) iconLabel.getIcon());
			// The cursor reuses the current icon image, with its hotspot at (15,15) rather than
			// the image's top-left corner.
			sightCursor = Toolkit.getDefaultToolkit().createCustomCursor(((ImageIcon) iconLabel.getIcon()).getImage(), new Point(15, 15), "SightCursor");

			// remember the normal cursor
			originalCursor = this.getCursor();

			// center on screen
			Rectangle windowRect = getBounds();
			// setLocationRelativeTo ran before pack, so the top-left sits at screen centre;
			// subtracting half the size centres the window. Example: 206x105 moves by (103,52).
			setLocation(windowRect.x - (windowRect.width / 2), windowRect.y - (windowRect.height / 2));

			// close the dialog on ESC
			String keyHandlerName = "Close";
			Action dialogCloser = new CloseAction(keyHandlerName, this);
			KeyStroke quitStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			getRootPane().getActionMap().put(keyHandlerName, dialogCloser);
			// Esc goes through CloseAction, which only hides the dialog, so onComponentHidden
			// reports it as a cancel.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(quitStroke, keyHandlerName);
		}
		catch (Throwable err) {
			err.printStackTrace();
		}
	}

	/*
	 * Retrieves the current screenshot of the region the user selected.
	 */
	final void capture() {
		// An exception here is printed and reported to the listener as a failure.
		try {
			// capture the region
			Robot cameraMan = new Robot();
			// Uses whatever windowBounds NativeLibrary.measureRegion last filled in.
			BufferedImage regionImage = cameraMan.createScreenCapture(windowBounds);

			// save the result for the caller
			// (we may fail to create the file!)
			captured = ImageIO.write(regionImage, "PNG", new File(filePath));

			// let the caller know the outcome
			listener.finishCapture(captured);
		}
		catch (Throwable err) {
			err.printStackTrace();
			listener.finishCapture(false);
		}
	}

	JPanel contentPanel;
	private JLabel iconLabel;
	JTextArea helpText;

	private Cursor sightCursor;
	private Cursor originalCursor;
	private ImageIcon cameraIcon;

	/*
	 * Constructs the GUI controls on the dialog.
	 */
	private void initializeGUI() {

		// allocate the child controls
		contentPanel = new JPanel();
		helpText = new JTextArea();
		iconLabel = new JLabel();

		// create a central event router for the UI
		WindowSnapshotListener eventRouter = new WindowSnapshotListener(this);

		// configure the top-level window as a fixed-size, undecorated modal dialog
		this.setTitle("Window Snapshot");
		this.setAlwaysOnTop(true);
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		this.setFont(new Font("Arial", Font.PLAIN, 12));
		this.setModal(true);
		this.setName("dlgFinder");
		this.setResizable(false);
		this.setUndecorated(true);
		this.addComponentListener(eventRouter);
		this.addKeyListener(eventRouter);

		// use a custom layout
		getContentPane().setLayout(new ConstrainedLayout());

		// setup the panel with a black border, a red single-line border, and a 3D border
		contentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0), 2) //
				, BorderFactory.createLineBorder(new Color(255, 0, 0), 5)) //
				, new SoftBevelBorder(BevelBorder.LOWERED)));
		contentPanel.setMaximumSize(new Dimension(110, 100));
		contentPanel.setMinimumSize(new Dimension(110, 100));
		contentPanel.setPreferredSize(new Dimension(110, 100));
		contentPanel.addMouseMotionListener(eventRouter);
		contentPanel.addMouseListener(eventRouter);

		// use a custom layout
		contentPanel.setLayout(new ConstrainedLayout());

		// set the instructions
		helpText.setEditable(false);
		helpText.setFont(this.getFont());
		helpText.setLineWrap(true);
		helpText.setText("Drag the camera over a window to select it, then release the mouse button.  Press Esc to cancel.");
		helpText.setWrapStyleWord(true);
		helpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		helpText.setFocusable(false);
		helpText.setMaximumSize(new Dimension(100, 50));
		helpText.setMinimumSize(new Dimension(100, 50));
		helpText.setOpaque(false);
		helpText.setPreferredSize(new Dimension(100, 50));
		helpText.addMouseMotionListener(eventRouter);
		helpText.addMouseListener(eventRouter);
		contentPanel.add(helpText, new CellConstraints(7, 7, 196, -1));

		// make icon label solid and no-border
		iconLabel.setBackground(new Color(255, 255, 255));
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconLabel.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/camera32.png")));
		iconLabel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0), 0));
		iconLabel.setMaximumSize(new Dimension(100, 40));
		iconLabel.setMinimumSize(new Dimension(100, 40));
		iconLabel.setPreferredSize(new Dimension(100, 40));
		contentPanel.add(iconLabel, new CellConstraints(0, 50, 200, 50));
		
		// add the panel to the dialog
		getContentPane().add(contentPanel, new CellConstraints(0, 0, 206, 105));
	}

	/*
	 * Starts tracking on a single click.
	 */
	final void handleMousePress(MouseEvent event) {

		// this is something else, so exit immediately
		if (1 != event.getClickCount()) {
			return;
		}

		// remove the camera icon
		iconLabel.setIcon(null);

		// start up the measurement
		this.handleMouseDrag(event);
	}

	/**
	 * Turns a point relative to the event's source into screen coordinates. Example: source at
	 * (300,200), pointer at (10,20) gives (310,220).
	 */
	private static Point screenPoint(MouseEvent mouseEvent) {
		// convert the pointer position to screen coordinates
		Point panelLocation = ((JComponent) mouseEvent.getSource()).getLocationOnScreen();
		Point pointerScreen = mouseEvent.getPoint();
		pointerScreen.x += panelLocation.x;
		pointerScreen.y += panelLocation.y;
		return pointerScreen;

	}

	/**
	 * Over the dialog itself the highlight is cleared; elsewhere windowBounds is re-measured on
	 * every drag event.
	 */
	final void handleMouseDrag(MouseEvent mouseEvent) {
		// show the sight cursor
		this.setCursor(sightCursor);

		// over our own dialog there is nothing to select
		// otherwise, measure the region under the pointer
		Point pointerScreen = screenPoint(mouseEvent);
		// Dialog bounds are already in screen coordinates, so they compare directly with the
		// converted point.
		if (this.getBounds().contains(pointerScreen)) {
			// clear any highlighted region
			NativeLibrary.clearRegion();
		}
		else {
			// measure the region under the pointer
			NativeLibrary.measureRegion(windowBounds);
		}
	}

	/**
	 * A release over the dialog only restores the icon and cursor and keeps the dialog open for
	 * another try.
	 */
	final void handleMouseRelease(MouseEvent mouseEvent) {
		// clear any highlighted region
		NativeLibrary.clearRegion();
		
		// restore the icon and the original cursor
		iconLabel.setIcon(cameraIcon);
		this.setCursor(originalCursor);

		// a release outside the dialog selects the region
		Point pointerScreen = screenPoint(mouseEvent);
		if (!this.getBounds().contains(pointerScreen)) {
			captured = true;
			// Hiding fires componentHidden; captured must be set first so onComponentHidden starts
			// the capture.
			this.setVisible(false);
		}
	}

	/*
	 * Finishes or cancels the snapshot once the dialog has been hidden.
	 */
	final void onComponentHidden(ComponentEvent event) {
		// Called for every hide, including Esc, so a hide without captured set reports failure.
		if (filePath == null) {
			if (listener != null) {
				return;
			}
		}
		else if (captured) {
			// continue after a short delay
			Timer captureTimer = new Timer(250, new CaptureTimerListener(this));
			// One-shot 250 ms delay, so the capture runs after the hide has been processed.
			captureTimer.setRepeats(false);
			captureTimer.start();
		}
		else {
			// nothing was selected
			listener.finishCapture(false);
		}
	}
}
