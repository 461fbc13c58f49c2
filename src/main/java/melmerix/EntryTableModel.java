/*
 * Two-column table model that shows the title and url of each item. Each item carries an index
 * chosen by the caller, and removeRow uses that index to find it again. Every change fires the
 * matching row event so any attached table repaints.
 */
package melmerix;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

final class EntryTableModel extends AbstractTableModel
{
  LinkedList<Item> rows = new LinkedList<Item>();

  EntryTableModel(ApprovalDialog owner)
  {
  }

  final void clear()
  {
    int oldSize = this.rows.size();

    if (oldSize > 0) {
      this.rows.clear();

      // Deletion is reported as one range covering every former row, 0 to oldSize - 1. Nothing
      // fires when the model is already empty.
      super.fireTableRowsDeleted(0, oldSize - 1);
    }
  }

  final void add(int index, String title, String url) {
    Item item = new Item(this);
    item.index = index;
    item.title = title;
    item.url = url;
    this.rows.add(item);

    // Items are always appended, so the new item is the last row.
    int newSize = this.rows.size() - 1;
    super.fireTableRowsInserted(newSize, newSize);
  }

  final boolean removeRow(int index) {
    int size = this.rows.size();

    for (int i = 0; i < size; i++) {
      Item item = (Item)this.rows.get(i);

      // Only the first row with a matching index is removed, and false means no row matched.
      if (item.index == index) {
        this.rows.remove(i);
        super.fireTableRowsDeleted(i, i);
        return true;
      }
    }

    return false;
  }

  public final int getRowCount()
  {
    return this.rows.size();
  }

  public final int getColumnCount()
  {
    return 2;
  }

  public final Object getValueAt(int rowIndex, int columnIndex)
  {
    Object value = null;
    Item item = (Item)this.rows.get(rowIndex);

    // Any column number other than 0 or 1 yields null.
    switch (columnIndex) {
    case 0:
      value = item.title;
      break;
    case 1:
      value = item.url;
      break;
    }

    return value;
  }
}
