/*
 * Leaves subclasses only getRowCount and getFilter: every cell of the single column shows
 * getFilter(row) under a translated header.
 */
package itec.swing;

import com.torriza.vei.util.Resources;

import itec.util.Messages;

import javax.swing.table.AbstractTableModel;

/**
 * One-column model listing filter names, as shown in the find dialog.
 */
public abstract class FilterTableModel extends AbstractTableModel
{
	private static final Messages msg = Messages.getMessages(Resources.class);

	/**
	 * @return the name of the filter in the row
	 */
	protected abstract String getFilter(int row);

	@Override
	public int getColumnCount()
	{
		return 1;
	}

	@Override
	public String getColumnName(int column)
	{
		// The header text is looked up by key from the messages, whatever column is asked.
		return msg.msg("FilterTableModel.filter");
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		return getFilter(row);
	}
}
