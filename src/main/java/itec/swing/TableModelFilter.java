/*
 * The contract SortedTableModel relies on: matches is asked once per wrapped-model row during a
 * sort, getName picks a filter from the offered list, and activate lets the user set one up first.
 */
package itec.swing;

import java.awt.Component;

import javax.swing.table.TableModel;

/**
 * A named test on the rows of a table model. A SortedTableModel sorts the rows that match its
 * filter to the top.
 */
public interface TableModelFilter
{
	/**
	 * @param model the unsorted model
	 * @param row a row of that model
	 * @return true if the row matches
	 */
	public boolean matches(TableModel model, int row);

	public String getName();

	/**
	 * Lets the filter ask the user for its settings before it is applied.
	 * 
	 * @param c the component asking, for placing dialogs
	 * @return 0 to apply the filter, 1 to clear the current filter, 2 to cancel
	 */
	public int activate(Component c);
}
