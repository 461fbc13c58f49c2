package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class SearchDialogListener implements ActionListener, FocusListener
{
private TextLogSearchDialog		owner;

private SearchDialogListener(TextLogSearchDialog owner, byte b)
		{
		super();
		this.owner = owner;
		}

SearchDialogListener(TextLogSearchDialog owner)
		{
		this(owner, (byte)0);
		}

public void actionPerformed(ActionEvent evt)
	{
	if (evt.getSource() == owner.entireLogRadio)
		owner.disableSearchFields();
	else if (evt.getSource() == owner.entriesRadio)
		owner.enableSearchFields();
	else if (evt.getSource() == owner.okButton)
		{
		boolean		entire_log = owner.entireLogRadio.isSelected();

		melmeRix.rootPrefs.putBoolean("blogsearchentire", entire_log);
		if (!entire_log)
			{
			melmeRix.rootPrefs.put("blogsearchterm",
					owner.searchField.getText());
			melmeRix.rootPrefs.putBoolean("blogsearchmatchcase",
					owner.matchCaseBox.isSelected());
			}
		owner.close_flag = true;
		owner.setVisible(false);
		}
	else if (evt.getSource() == owner.cancelButton)
		owner.close();
	}

	///////////////////////////////////////////////////////////////////////////

	public void focusGained(FocusEvent evt)
		{
		if (evt.getSource() == owner.searchField)
			owner.searchField.selectAll();
		}
	public void focusLost(FocusEvent evt)
		{
		}
	}
