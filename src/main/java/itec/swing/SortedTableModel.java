/*
 * Keeps two index arrays that sort rebuilds together: viewToModel maps each shown row to a wrapped
 * row, and modelToView is its inverse. Every sorting setter ends in resort, which rebuilds them
 * and fires a full data change. tableChanged answers the wrapped model's events either by
 * remapping value changes in place or by sorting again. Cell reads and writes go through
 * viewToModel, and the arrays are only ever replaced whole.
 */
package itec.swing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A view of a table model with its rows sorted by one column. When a filter is set, the rows it
 * matches come first, each group in the sorted order. Row indexes of this model are sorted rows;
 * getUnsortedRow and getSortedRow convert between them and the rows of the wrapped model.
 */
public class SortedTableModel extends AbstractTableModel implements TableModelListener
{
	private final TableModel model;

	/**
	 * Both arrays have the wrapped model's row count as of the last sort, and getRowCount answers
	 * from this one.
	 */
	private int[] viewToModel = new int[0];

	private int[] modelToView = new int[0];

	/** The sorted model column, or -1 to keep the model's order. */
	private int sortedColumn = -1;

	private boolean descending;

	/** Set when values changed after the last sort; the rows keep their places until resort. */
	private boolean needsSorted;

	private TableModelFilter filter;

	/**
	 * Only sort sets this, so it counts the filter's matches as of the last sort.
	 */
	private int matchingCount;

	/** The filters offered by the find dialog; the first is the one for typed words. */
	private List<TableModelFilter> filters = new ArrayList<TableModelFilter>();

	public SortedTableModel(TableModel model)
	{
		this.model = model;
		// The typed-words filter is offered from the start. The initial sort builds the arrays
		// before anything can ask for rows.
		filters.add(new TableModelInteractiveStringFilter());
		model.addTableModelListener(this);
		sort();
	}

	public TableModel getModel()
	{
		return model;
	}

	/**
	 * @return the sorted row showing the model row, or -1 if there is none
	 */
	public int getSortedRow(int row)
	{
		// The bounds check gives -1 for rows the wrapped model has gained since the last sort.
		return row >= 0 && row < modelToView.length ? modelToView[row] : -1;
	}

	/**
	 * @return the model row shown at the sorted row, or -1 if there is none
	 */
	public int getUnsortedRow(int row)
	{
		return row >= 0 && row < viewToModel.length ? viewToModel[row] : -1;
	}

	public int getSortedColumn()
	{
		return sortedColumn;
	}

	public void setSortedColumn(int column)
	{
		sortedColumn = column;
		// resort always fires a full data change, even when the column is the same.
		resort();
	}

	/**
	 * Sorts by the column, ascending; a second call for the same column reverses the order.
	 */
	public void sortByColumn(int column)
	{
		// For example, calls for columns 2, 2 and then 5 sort by 2 ascending, by 2 descending,
		// then by 5 ascending.
		if (column == sortedColumn)
			descending = !descending;
		else
		{
			sortedColumn = column;
			descending = false;
		}
		resort();
	}

	public boolean isDescending()
	{
		return descending;
	}

	public void setDescending(boolean descending)
	{
		this.descending = descending;
		resort();
	}

	public boolean isColumnSorted(int column)
	{
		return column == sortedColumn;
	}

	public boolean isColumnDescending(int column)
	{
		return isColumnSorted(column) && descending;
	}

	public boolean needsSorted()
	{
		return needsSorted;
	}

	/** Sorts again and tells the listeners that every row may have moved. */
	public void resort()
	{
		sort();
		fireTableDataChanged();
	}

	/**
	 * @return the number of rows the filter matches, 0 without a filter; they are the first rows
	 */
	public int getMatchingCount()
	{
		return matchingCount;
	}

	public TableModelFilter getFilter()
	{
		return filter;
	}

	/**
	 * @param filter the filter whose rows go to the top, or null for none
	 */
	public void setFilter(TableModelFilter filter)
	{
		this.filter = filter;
		resort();
	}

	/**
	 * Sets the offered filter of that name; a name no filter has clears the filter.
	 */
	public void setFilterNamed(String name)
	{
		TableModelFilter named = null;
		for (TableModelFilter f : filters)
			if (f.getName().equals(name))
				named = f;
		setFilter(named);
	}

	public List<TableModelFilter> getFilters()
	{
		return filters;
	}

	public void setFilters(List<TableModelFilter> filters)
	{
		// A copy is kept, so later changes to the caller's list do not reach the model.
		// getFilters, by contrast, hands out the live list.
		this.filters = new ArrayList<TableModelFilter>(filters);
	}

	public void addFilter(TableModelFilter filter)
	{
		filters.add(filter);
	}

	public void removeFilter(TableModelFilter filter)
	{
		filters.remove(filter);
	}

	/**
	 * The id under which SortedTable stores the column's settings: the model's own id where it
	 * has one, otherwise the column name.
	 */
	SortedTable.ColumnId getColumnId(int column)
	{
		return new SortedTable.ColumnId(model instanceof LSTableModel ? ((LSTableModel) model).getColumnId(column)
				: model.getColumnName(column));
	}

	private void sort()
	{
		int n = model.getRowCount();
		// The filter is tested once per row here, so the comparator reads an array instead of
		// calling the filter on every comparison.
		final boolean[] matches = new boolean[n];
		// The indexes are boxed because only the object form of Arrays.sort takes a comparator.
		Integer[] rows = new Integer[n];
		int count = 0;
		for (int i = 0; i < n; i++)
		{
			rows[i] = i;
			if (filter != null && filter.matches(model, i))
			{
				matches[i] = true;
				count++;
			}
		}
		// A sorted column beyond the model's current columns, for example after a structure
		// change, falls back to model order instead of reading out of range.
		final int column = sortedColumn < model.getColumnCount() ? sortedColumn : -1;
		// The sort is stable, so equal rows keep the model's order.
		Arrays.sort(rows, new Comparator<Integer>()
		{
			public int compare(Integer a, Integer b)
			{
				// Matching rows come first whatever the direction, because descending only flips
				// the value comparison below.
				if (matches[a] != matches[b])
					return matches[a] ? -1 : 1;
				if (column < 0)
					return 0;
				int c = compareValues(model.getValueAt(a, column), model.getValueAt(b, column));
				return descending ? -c : c;
			}
		});
		// For example, with model values 3, 1, 2 ascending and no filter, rows sort as 1, 2, 0. So
		// viewToModel is [1, 2, 0] and modelToView is [2, 0, 1].
		int[] v2m = new int[n];
		int[] m2v = new int[n];
		for (int i = 0; i < n; i++)
		{
			v2m[i] = rows[i];
			m2v[rows[i]] = i;
		}
		// Both maps are filled in locals and only then assigned, so neither field ever holds a
		// half-built array.
		viewToModel = v2m;
		modelToView = m2v;
		matchingCount = count;
		needsSorted = false;
	}

	/**
	 * Nulls first; numbers by value, text without regard to case, other values of one class by
	 * their own order and the rest by their text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object a, Object b)
	{
		if (a == null || b == null)
			return a == b ? 0 : a == null ? -1 : 1;
		// Numbers of different classes compare as doubles, so Integer 2 sorts before Long 3.
		// Numbers of the same class use their own compareTo below.
		if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass())
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		// Strings are kept out of this branch so they reach the case-blind comparison, which puts
		// "apple" before "Banana".
		if (a instanceof Comparable && !(a instanceof String) && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		// Values of unrelated classes compare by their text, so Boolean true and the string "true"
		// count as equal.
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/**
	 * Values changed in rows that are still there keep their places until resort, and the change
	 * is passed on for the sorted rows. Any other change sorts again at once.
	 */
	@Override
	public void tableChanged(TableModelEvent e)
	{
		// A header-row event means the columns may have changed, so the maps are rebuilt and
		// listeners get a structure change instead of a data change.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			sort();
			fireTableStructureChanged();
		}
		else if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() < modelToView.length
				&& model.getRowCount() == modelToView.length)
		{
			// An update to known rows while the row count is unchanged is remapped, not resorted,
			// so edited rows stay where they are shown. needsSorted records that the order is now
			// stale.
			needsSorted = true;
			int first = Integer.MAX_VALUE;
			int last = -1;
			// The changed model rows may be scattered in the view, so the event covers the
			// smallest sorted range that holds them all. For example, model rows 0 to 1 shown at 5
			// and 2 give sorted rows 2 to 5.
			for (int row = e.getFirstRow(); row <= e.getLastRow(); row++)
			{
				first = Math.min(first, modelToView[row]);
				last = Math.max(last, modelToView[row]);
			}
			// last stays -1 when the event's range is empty, and then nothing is fired.
			if (last >= 0)
				fireTableChanged(new TableModelEvent(this, first, last, e.getColumn()));
		}
		else
			resort();
	}

	@Override
	public int getRowCount()
	{
		return viewToModel.length;
	}

	@Override
	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// row is a sorted row; viewToModel turns it into the wrapped model's row.
		return model.getValueAt(viewToModel[row], column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return model.isCellEditable(viewToModel[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		// If the wrapped model reports the write as an update, tableChanged only marks the order
		// stale, so the edited row does not move.
		model.setValueAt(value, viewToModel[row], column);
	}
}
