/*
 * Modal, always-on-top login dialog prefilled from melmeRix.user and melmeRix.password, falling
 * back to the lastUserName preference when no user is set. One DialogEventHandler listens to the
 * window, the user-name caret and both buttons, and updateOkButton enables OK only while
 * isValidUserName accepts the typed name. acceptAndClose also records the name as lastUserName
 * before hiding the dialog; Escape is bound to a HideWindowListener.
 */
package melmerix;

import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Modal login prompt that stores the entered name and password in melmeRix.user and
 * melmeRix.password and sets confirmed to 1 on OK.
 */
public final class LoginDialog extends JDialog {

	JTextField				userNameField;
	JButton					okButton;
	JButton					cancelButton;
	/**
	 * Stays 0 unless acceptAndClose runs.
	 */
	int						confirmed				= 0;

	public LoginDialog(Frame parent, boolean modal) {
		super(parent, true);

		// Components must exist before they are filled below; setting the password here replaces
		// the placeholder initComponents gave it.
		initComponents();
		userNameField.setText(melmeRix.user);
		passwordField.setText(melmeRix.password);
		this.getRootPane().setDefaultButton(okButton);
		// A null or empty name falls back to the lastUserName preference saved by acceptAndClose,
		// or "" when none is stored.
		if ((null == melmeRix.user) || (0 == melmeRix.user.length())) {
			userNameField.setText(melmeRix.rootPrefs.get("lastUserName", ""));
		}
		// A null password leaves the field editable; an empty one hides both field and label; any
		// other value is shown but locked.
		if (null != melmeRix.password) {
			if (0 == melmeRix.password.length()) {
				passwordField.setVisible(false);
				passwordLabel.setVisible(false);
			} else {
				passwordField.setEnabled(false);
			}
		}
		// Sets OK's initial state from the prefilled name.
		updateOkButton();
	}

	private JLabel			passwordLabel;
	private JLabel			userNameLabel;
	private JPasswordField	passwordField;

	private void initComponents() {// GEN-BEGIN:initComponents
		userNameLabel = new JLabel();
		passwordLabel = new JLabel();
		userNameField = new JTextField();
		passwordField = new JPasswordField();
		okButton = new JButton();
		cancelButton = new JButton();
		DialogEventHandler handler = new DialogEventHandler(this);

		setTitle( melmeRix.loginPrompt );
		setAlwaysOnTop(true);
		setBackground(melmeRix.borderColor2);
		setFont(new java.awt.Font("SansSerif", 0, 12));
		setModal(true);
		setName("dlgUserPass"); // NOI18N
		setResizable(false);
		addWindowListener(handler);

		userNameLabel.setText(melmeRix.getString("User_Name"));

		passwordLabel.setText(melmeRix.getString("Password"));

		userNameField.setFont(new java.awt.Font("SansSerif", 0, 11));
		userNameField.addCaretListener(handler);

		passwordField.setFont(new java.awt.Font("SansSerif", 0, 11));
		// Placeholder text; the constructor overwrites it with melmeRix.password.
		passwordField.setText("jPasswordField1"); // NOI18N

		okButton.setFont(new java.awt.Font("SansSerif", 0, 11));
		okButton.setText(melmeRix.getString("OK"));
		// Disabled until updateOkButton finds a valid name.
		okButton.setEnabled(false);
		okButton.addActionListener(handler);

		cancelButton.setFont(new java.awt.Font("SansSerif", 0, 11));
		cancelButton.setText(melmeRix.getString("Cancel"));
		cancelButton.addActionListener(handler);

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(
						layout
								.createSequentialGroup()
								.addContainerGap()
								.add(
										layout
												.createParallelGroup(
														org.jdesktop.layout.GroupLayout.LEADING,
														false)
												.add(passwordLabel,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.add(userNameLabel,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														92, Short.MAX_VALUE))
								.addPreferredGap(
										org.jdesktop.layout.LayoutStyle.RELATED)
								.add(
										layout
												.createParallelGroup(
														org.jdesktop.layout.GroupLayout.LEADING)
												.add(passwordField,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														138, Short.MAX_VALUE)
												.add(layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.LEADING,
																false)
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				okButton)
																		.addPreferredGap(
																				org.jdesktop.layout.LayoutStyle.RELATED)
																		.add(
																				cancelButton))
														.add(userNameField,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																138,
																Short.MAX_VALUE)))
								.addContainerGap(
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));
		layout.setVerticalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(
						layout
								.createSequentialGroup()
								.addContainerGap()
								.add(
										layout
												.createParallelGroup(
														org.jdesktop.layout.GroupLayout.BASELINE)
												.add(userNameLabel)
												.add(userNameField,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										org.jdesktop.layout.LayoutStyle.RELATED)
								.add(
										layout
												.createParallelGroup(
														org.jdesktop.layout.GroupLayout.BASELINE)
												.add(passwordLabel)
												.add(
														passwordField,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
														19,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										org.jdesktop.layout.LayoutStyle.RELATED,
										9, Short.MAX_VALUE)
								.add(
										layout
												.createParallelGroup(
														org.jdesktop.layout.GroupLayout.BASELINE)
												.add(okButton).add(cancelButton))
								.addContainerGap()));

		pack();
	}// GEN-END:initComponents

	/*
	 * Creates the root pane with an action that hides the dialog when the
	 * escape key is pressed.
	 */
	@Override
	protected final javax.swing.JRootPane createRootPane() {

		// This will create the ESCAPE key action.
		HideWindowListener listener = new HideWindowListener(this);

		// This will create a JRootPane that contains a
		// ContentPane, GlassPane and a default LayoutManager.
		JRootPane rootPane = new JRootPane();

		// Here's the actual keystroke code.
		KeyStroke stroke = KeyStroke
				.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		// Finally, we'll attach our action to the keystroke.
		rootPane.registerKeyboardAction(listener, stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// JDialog's setup calls this inside the super constructor, before initComponents, so
		// Escape works from the start.
		return rootPane;
	}

	final void updateOkButton() {
		okButton.setEnabled(isValidUserName(userNameField.getText()));
	}

	/**
	 * Accepts a non-empty name whose first character is a letter or digit and whose later ones are
	 * letters, digits, space, underscore, hyphen or dot, with no double space and no trailing
	 * space. Example: "Ann Lee" and "a.b-c" pass; " Ann", "Ann  Lee" and "Ann " fail.
	 */
	public static boolean isValidUserName(String userName) {
		if (null == userName) {
			return false;
		}
		int length = userName.length();
		if (0 == length) {
			return false;
		}
		char ca[] = userName.toCharArray();
		// Checking ca[0] first lets the loop start at 1, so ca[i - 1] is always in range.
		if (!Character.isLetterOrDigit(ca[0]))
			return false;
		for (int i = 1; i < length; i++) {
			if ((!Character.isLetterOrDigit(ca[i])) && (' ' != ca[i])
					&& ('_' != ca[i]) && ('-' != ca[i]) && ('.' != ca[i])) {
				return false;
			}
			if ((' ' == ca[i]) && (' ' == ca[i - 1])) {
				return false;
			}
		}
		// A single trailing space passes the loop, so it is rejected here.
		if (' ' == ca[length - 1]) {
			return false;
		}
		return true;
	}

	void acceptAndClose() {
		// If any step throws, the rest are skipped silently but the dialog is still hidden;
		// confirmed becomes 1 only after both values are stored.
		try {
			melmeRix.user = userNameField.getText();
			melmeRix.password = new String(passwordField.getPassword());
			confirmed = 1;
			melmeRix.rootPrefs.put("lastUserName", melmeRix.user);
		} catch (Throwable t) {
		}
		setVisible(false);
	}
}
