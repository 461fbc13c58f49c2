/*
 * Modal dialog with a message label, a bordered count label starting at "1" and Retry and Cancel
 * buttons, both buttons wired to a single DialogActionListener. Escape is bound through
 * createRootPane to a CancelActionListener built for this dialog; since JDialog's constructor
 * builds the root pane before initComponents runs, that binding exists before any component does.
 * reset puts back the connecting message, clears cancelled and hides Retry.
 */
package melmerix;

import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

public final class ConnectingDialog extends javax.swing.JDialog {

	/** Creates new form ConnectingDialog */
	public ConnectingDialog(java.awt.Frame parent, boolean modal) {
		super( parent, true );
		initComponents();
		// Centering runs after pack in initComponents, so it uses the dialog's final size.
		setLocationRelativeTo(parent);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {// GEN-BEGIN:initComponents
		messageLabel = new javax.swing.JLabel();
		cancelButton = new javax.swing.JButton();
		countLabel = new javax.swing.JLabel();
		retryButton = new javax.swing.JButton();
		DialogActionListener handler = new DialogActionListener(this);

		// Closing from the window decoration disposes the dialog rather than only hiding it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Connecting");
		setName("dlgConnecting"); // NOI18N
		setResizable(false);

		messageLabel.setText(melmeRix.getString("Connecting_to_Server..."));

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(handler);

		countLabel.setHorizontalAlignment(SwingConstants.CENTER);
		countLabel.setText("1");
		// The lowered bevel border frames the count number.
		countLabel.setBorder(BorderFactory
				.createBevelBorder( BevelBorder.LOWERED ));

		retryButton.setText("Retry");
		retryButton.addActionListener(handler);

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally the message spans the width, preferring 219 pixels, above a row of the
		// fixed 28-pixel count label, a gap preferring 61 pixels that absorbs extra width, then
		// Retry and Cancel at the trailing edge.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
						.add(
								org.jdesktop.layout.GroupLayout.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup( org.jdesktop.layout.GroupLayout.TRAILING )
														.add(
																org.jdesktop.layout.GroupLayout.LEADING,
																messageLabel,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																219,
																Short.MAX_VALUE )
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				countLabel,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																				28,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
																		.addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED,
																				61,
																				Short.MAX_VALUE )
																		.add(
																				retryButton )
																		.addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
																		.add(
																				cancelButton )))
										.addContainerGap()));
		// Vertically the message sits 21 pixels above the button row, whose three components share
		// a baseline.
		layout.setVerticalGroup(layout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(
						messageLabel).add(21, 21, 21).add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.BASELINE).add(
								cancelButton).add(countLabel).add(retryButton))
						.addContainerGap()));

		// pack sizes the dialog to these preferred sizes, which stay fixed as the dialog is not
		// resizable.
		pack();
	}// GEN-END:initComponents

	/*
	 * Creates the root pane with an action bound to the escape key.
	 */
	@Override
	protected final javax.swing.JRootPane createRootPane() {

		// This will create the ESCAPE key action.
		CancelActionListener listener = new CancelActionListener( this );

		// This will create a JRootPane that contains a
		// ContentPane, GlassPane and a default LayoutManager.
		JRootPane rootPane = new JRootPane();

		// Here's the actual keystroke code.
		KeyStroke stroke = KeyStroke
				.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );

		// Finally, we'll attach our action to the keystroke.
		rootPane.registerKeyboardAction( listener, stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW );

		return rootPane;
	}

	/**
	 * reset clears it; nothing in this class sets it true.
	 */
	public boolean cancelled = false;
	JButton cancelButton;
	JButton retryButton;
	JLabel countLabel;
	JLabel messageLabel;

	public final void reset() {
		cancelled = false;
		messageLabel.setText(melmeRix.getString("Connecting_to_Server..."));
		// Retry is visible after construction; only reset hides it.
		retryButton.setVisible(false);
	}
}
