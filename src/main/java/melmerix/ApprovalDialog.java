package melmerix;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Non-modal list of pending requests with accept, reject and optional banish.
 */
@SuppressWarnings("serial")
public final class ApprovalDialog extends JDialog {

	private MainFrame owner;
	EntryTableModel approvalModel;

	// close the dialog on Esc
	@Override
	protected final JRootPane createRootPane() {
		// the handler for the Esc key
		ActionListener closeActionPerformed = new EscapeRejectListener(this);

		// return a root pane with a keyboard action for Esc
		JRootPane rootPane = new JRootPane();
		// Called from the JDialog constructor before this class's fields are set, so owner is
		// still null here.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(closeActionPerformed, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	/*
	 * Constructor called by the application to show pending approvals.
	 */
	public ApprovalDialog(MainFrame owner, boolean enableCam, boolean enableBan) {
		// Fields such as approvalTable are set by their initializers after super() returns and
		// before initializeGUI.
		super(owner, false);

		// build the controls
		initializeGUI();

		this.owner = owner;
		this.approvalModel = new EntryTableModel(this);
		this.approvalTable.setModel(approvalModel);
		this.setLocationRelativeTo(this.owner);
		this.banishButton.setEnabled(enableBan);
		// Banish is hidden and disabled together when not allowed.
		this.banishButton.setVisible(enableBan);

		// allow only one selected row
		ListSelectionModel selectionModel = approvalTable.getSelectionModel();
		// Decisions act on getSelectedRow, so only one row may be selected.
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// make sure the enter key acts on the default choice
		this.getRootPane().setDefaultButton(acceptButton);
	}

	/*
	 * Constructs the GUI controls on the dialog.
	 */
	private void initializeGUI() {
		// one listener handles all the decision buttons
		DecisionButtonListener decisionListener = new DecisionButtonListener(this);

		this.setTitle("Moderator Approval");
		this.setFont(new Font("SansSerif", 0, 12));

		// the table of pending requests
		tablePane.setPreferredSize(new Dimension(300, 100));
		approvalTable.setFont(new Font("SansSerif", 0, 11));
		tablePane.setViewportView(approvalTable);
		getContentPane().add(tablePane, "Center");

		// the buttons are stacked on the right
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));

		acceptButton.setFont(new Font("SansSerif", 0, 11));
		acceptButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/ok.png")));
		acceptButton.setMnemonic('a');
		acceptButton.setText("Accept");
		acceptButton.addActionListener(decisionListener);
		buttonPanel.add(acceptButton);

		rejectButton.setFont(new Font("SansSerif", 0, 11));
		rejectButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/delete.png")));
		rejectButton.setMnemonic('r');
		rejectButton.setText("Reject");
		rejectButton.setMaximumSize(new Dimension(85, 25));
		rejectButton.setMinimumSize(new Dimension(85, 25));
		rejectButton.setPreferredSize(new Dimension(85, 25));
		rejectButton.addActionListener(decisionListener);
		buttonPanel.add(rejectButton);

		banishButton.setFont(new Font("SansSerif", 0, 11));
		banishButton.setIcon(new ImageIcon(getClass().getResource("/melmerix/images/no.png")));
		banishButton.setMnemonic('b');
		banishButton.setText("Banish");
		banishButton.addActionListener(decisionListener);
		buttonPanel.add(banishButton);

		getContentPane().add(buttonPanel, "East");
		pack();
	}

	/*
	 * Removes the given entry and updates the selection.
	 */
	final void afterRowChange(int actedUpon) {
		// remove the entry from the table
		if (approvalModel.removeRow(actedUpon)) {
			// we removed a row -- update the selection
			ensureSelection();
		}
	}

	/**
	 * Sends the decision for the selected row, then updates the table.
	 */
	final void applyDecision(int decision) {
		// skip functionality if we don't have a selection
		if (!ensureSelection()) {
			// With no rows left, ensureSelection has already hidden the dialog.
			return;
		}

		// get the entry of the selected row
		int selected = approvalTable.getSelectedRow();
		// The row index must be taken before the row is removed.
		int userID = approvalModel.rows.get(selected).index;

		// send decision for the row to the service
		owner.sendDecision(userID, decision);

		// update the UI
		afterRowChange(userID);
	}

	/*
	 * Makes sure a row is selected; hides the dialog when there is none left.
	 */
	final boolean ensureSelection() {
		// hide the dialog when there is nothing left to approve
		int approvalCount = approvalModel.getRowCount();
		// An empty list closes the dialog and reports that there is nothing to act on.
		if (approvalCount == 0) {
			setVisible(false);
			return false;
		}
		// select the first row if there is no valid selection
		int selection = approvalTable.getSelectedRow();
		if (selection < 0 || selection > approvalCount) {
			// With no selected row, the first row is selected and Accept takes focus, so Enter
			// accepts it.
			this.approvalTable.changeSelection(0, 0, false, false);
			this.acceptButton.grabFocus();
		}
		return true;
	}

	private JScrollPane tablePane = new JScrollPane();
	private JTable approvalTable = new JTable();
	private JPanel buttonPanel = new JPanel();
	JButton acceptButton = new JButton();
	JButton rejectButton = new JButton();
	JButton banishButton = new JButton();
}
