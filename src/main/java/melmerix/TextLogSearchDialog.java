/*
 * Modal dialog that asks whether to show the entire text log or only entries containing a term,
 * optionally matching case. The constructor restores the last mode, term and match-case choice
 * from rootPrefs. It routes radio, focus and button events to one SearchDialogListener. Escape is
 * bound through CloseAction. The search field and match-case box are usable only in the entries
 * mode, toggled by enableSearchFields and disableSearchFields.
 */
package melmerix;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 *  This is the Text Log Search Dialog
 *
 */
public final class TextLogSearchDialog
        extends JDialog
{

    JTextField searchField;
    JCheckBox matchCaseBox;
    JRadioButton entireLogRadio;
    JRadioButton entriesRadio;
    /**
     * One group for both radio buttons keeps exactly one search mode selected.
     */
    private ButtonGroup searchModeGroup = new ButtonGroup();
    JButton okButton;
    JButton cancelButton;
    /**
     * close resets this to false before hiding the dialog.
     */
    boolean close_flag = false;

    /**
     *  TextLogSearchDialog constructor. Creates a new
     *  form TextLogSearchDialog.
     *
     *@param parent    parent frame
     *@param modal    ignored, the dialog is always modal
     */
    public TextLogSearchDialog(Frame parent, boolean modal)
    {
        // The modal argument is not used; passing true makes the dialog modal whatever the caller
        // asks, and setModal below repeats it.
        super(parent, true);

        // Create the components
        entireLogRadio = new JRadioButton();
        entriesRadio = new JRadioButton();
        searchField = new JTextField();
        matchCaseBox = new JCheckBox();
        okButton = new JButton();
        cancelButton = new JButton();

        // Add the listener
        SearchDialogListener listener = new SearchDialogListener(this);

        // Build the dialog.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(melmeRix.getString("Show_Text_Log"));

        setModal(true);
        setName("TextLogDialog");
        setResizable(false);

        // Add the button group for the search mode
        searchModeGroup.add(entireLogRadio);
        entireLogRadio.setMnemonic('e');
        entireLogRadio.setText(melmeRix.getString("Show_entire_text_log"));
        entireLogRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        entireLogRadio.setMargin(new Insets(0, 0, 0, 0));
        // Both radio buttons share the one listener, so every mode change reaches it.
        entireLogRadio.addActionListener(listener);

        searchModeGroup.add(entriesRadio);
        entriesRadio.setMnemonic('c');
        entriesRadio.setText(melmeRix.getString("Show_text_log_entries_containing"));
        entriesRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        entriesRadio.setMargin(new Insets(0, 0, 0, 0));

        entriesRadio.addActionListener(listener);

        // Listen for focus on the search field
        searchField.addFocusListener(listener);

        // Add the options
        matchCaseBox.setMnemonic('m');
        matchCaseBox.setText(melmeRix.getString("Match_case"));
        matchCaseBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        matchCaseBox.setMargin(new Insets(0, 0, 0, 0));

        // Add the buttons
        okButton.setText(melmeRix.getString("OK"));
        okButton.addActionListener(listener);

        cancelButton.setText(melmeRix.getString("Cancel"));
        cancelButton.addActionListener(listener);

        // GroupLayout from the org.jdesktop.layout library places the components. Horizontally,
        // the field, checkbox and buttons sit 17 pixels right of the radios, the field and buttons
        // 12 more. The field is fixed at 210 pixels wide.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(entireLogRadio)
            .add(entriesRadio)
            .add(layout.createSequentialGroup()
            .add(17, 17, 17)
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(matchCaseBox)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
            .add(12, 12, 12)
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
            .add(layout.createSequentialGroup()
            .add(okButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(cancelButton))
            .add(searchField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 210, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(12, 12, 12)))))
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        // Vertically: both radios, then field, checkbox and a row of baseline-aligned buttons,
        // ending with a 17-pixel bottom gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(entireLogRadio)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(entriesRadio)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(searchField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(matchCaseBox)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(cancelButton)
            .add(okButton))
            .add(17, 17, 17))
            );
        // pack sizes the dialog from the layout first, so setLocationRelativeTo centers it on the
        // parent using its final size.
        pack();
        // Pressing Enter anywhere in the dialog triggers OK.
        this.getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(parent);

        // Set the default
        if (
                melmeRix.rootPrefs.getBoolean("blogsearchentire", true)
                )
        {
            // With no saved "blogsearchentire" the default true picks the entire-log mode, and the
            // term and match-case controls are greyed out because they only apply to the entries
            // mode.
            entireLogRadio.setSelected(true);
            disableSearchFields();
        }
        else
        {
            entriesRadio.setSelected(true);
            // This also moves focus into the search field.
            enableSearchFields();
        }

        // Set text and checkbox
        searchField.setText(melmeRix.rootPrefs.get("blogsearchterm", ""));
        // Missing preferences fall back to an empty term and no case matching; the saved term is
        // restored even while the field is disabled.
        matchCaseBox.setSelected(melmeRix.rootPrefs.getBoolean("blogsearchmatchcase", false));
    }

    /**
     *  This allows the Escape key to close the dialog.
     *
     * @return The rootPane value
     */
    @Override
    protected final JRootPane createRootPane()
    {
        // JDialog calls this while it is being constructed, so the Escape binding exists before
        // any component is added.
        ActionListener actionListener;
        JRootPane rootPane;
        KeyStroke stroke;

        actionListener = new CloseAction("close", this);
        rootPane = new JRootPane();
        stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever component in the dialog has focus.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

    /**
     *  Closes the search dialog.
     */
    final void close()
    {
        close_flag = false;
        // Hiding rather than disposing returns control to the code that showed this modal dialog
        // and keeps its fields intact.
        setVisible(false);
    }

    /**
     *  Enable the search fields.
     */
    final void enableSearchFields()
    {
        searchField.setEnabled(true);
        matchCaseBox.setEnabled(true);
        // grabFocus puts the caret in the field, so a term can be typed right after switching to
        // the entries mode.
        searchField.grabFocus();
    }

    /**
     *  Disable the search fields.
     */
    final void disableSearchFields()
    {
        // Disabling leaves the field text and checkbox state untouched.
        searchField.setEnabled(false);
        matchCaseBox.setEnabled(false);
    }
}
