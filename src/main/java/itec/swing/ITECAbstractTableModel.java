/*
 * Common base for table models, adding a column id.
 */
package itec.swing;

import javax.swing.table.AbstractTableModel;

/**
 * Base for the project's table models.
 */
public abstract class ITECAbstractTableModel extends AbstractTableModel
{
	/**
	 * The column index, which does not change with the language. Subclasses that implement
	 * LSTableModel get it as their column id.
	 */
	public String getColumnId(int column)
	{
		// For example, column 2 gives "2", whatever the header text says.
		return String.valueOf(column);
	}
}
