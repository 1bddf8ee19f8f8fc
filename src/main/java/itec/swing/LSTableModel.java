/*
 * Names each column by an id that SortedTableModel prefers over the column name as its settings
 * key.
 */
package itec.swing;

/**
 * A table model whose columns have ids that do not change with the language, so that the column
 * settings a SortedTable stores survive a change of locale.
 */
public interface LSTableModel
{
	public String getColumnId(int column);
}
