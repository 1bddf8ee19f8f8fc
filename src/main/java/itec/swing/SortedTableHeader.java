/*
 * Wraps the default header renderer to add a direction arrow, and listens for left clicks that
 * call sortByColumn on the table's model. Both do something only when that model is a
 * SortedTableModel, which is looked up afresh on each use. View column indexes are converted to
 * model indexes before the model is asked or told anything.
 */
package itec.swing;

import itec.util.IntList;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * A table header that sorts its table by the clicked column, reversing the order on a second
 * click, and marks the sorted column with an arrow.
 */
public class SortedTableHeader extends JTableHeader
{
	private static final Icon ascending = new BevelArrowIcon(BevelArrowIcon.UP);

	private static final Icon descending = new BevelArrowIcon(BevelArrowIcon.DOWN);

	public SortedTableHeader(TableColumnModel cm)
	{
		super(cm);
		// The renderer that JTableHeader installed is kept and delegated to, so the header keeps
		// its look and only gains the icon.
		final TableCellRenderer renderer = getDefaultRenderer();
		setDefaultRenderer(new TableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column)
			{
				Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				SortedTableModel m = getSortedTableModel();
				if (c instanceof JLabel && m != null)
				{
					// Sort state is kept by model column, so columns moved in the view still show
					// the arrow on the sorted one.
					int col = table.convertColumnIndexToModel(column);
					((JLabel) c).setIcon(m.isColumnSorted(col) ? m.isColumnDescending(col) ? descending : ascending : null);
					((JLabel) c).setHorizontalTextPosition(SwingConstants.LEADING);
				}
				return c;
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// columnAtPoint gives -1 for a click past the last column, and the check below
				// ignores that.
				int column = columnAtPoint(e.getPoint());
				SortedTableModel m = getSortedTableModel();
				// Clicks on a column border resize the column and do not sort.
				if (m == null || column < 0 || !SwingUtilities.isLeftMouseButton(e)
						|| getCursor().getType() == Cursor.E_RESIZE_CURSOR)
					return;
				sort(m, getTable().convertColumnIndexToModel(column));
			}
		});
	}

	private SortedTableModel getSortedTableModel()
	{
		JTable t = getTable();
		// This is null while the header has no table, or when the table's model is not a
		// SortedTableModel.
		return t != null && t.getModel() instanceof SortedTableModel ? (SortedTableModel) t.getModel() : null;
	}

	/**
	 * Keeps the selected rows selected and stores the new order in a SortedTable's preferences.
	 */
	private void sort(SortedTableModel m, int column)
	{
		if (getTable() instanceof SortedTable)
		{
			SortedTable table = (SortedTable) getTable();
			// The selection is saved before the rows move and restored after, so the same data
			// rows stay selected.
			IntList selection = table.saveSelection();
			m.sortByColumn(column);
			table.restoreSelection(selection);
			table.toPrefs();
		}
		else
			m.sortByColumn(column);
		// The header is repainted so that the arrow shows the new column and direction.
		repaint();
	}
}
