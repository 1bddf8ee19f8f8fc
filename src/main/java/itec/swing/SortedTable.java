/*
 * A JTable that sorts and filters rows through a SortedTableModel and keeps each table's column
 * layout, sort state and filter choice in java.util.prefs, under a node named by the table's id.
 * init installs renderers, editors and an ancestor listener; the listener puts a row-header strip
 * into the enclosing JScrollPane and loads preferences. setModel wraps a plain model when an id is
 * set and binds Ctrl+F and Ctrl+Shift+F to the find and clear actions. Hidden columns are kept by
 * ColumnId in hiddenColumnIds so they can be re-added later, while excluded columns are removed
 * outright and left out of the header popup. fromPrefs reads the saved state and toPrefs writes
 * it. A model change can schedule a delayed resort that keeps the selection by unsorted row.
 */
package itec.swing;

import com.torriza.vei.util.Resources;

import itec.util.HashMapK;
import itec.util.IntList;
import itec.util.MapK;
import itec.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.TextAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SortedTable extends JTable {
  
  /**
   * Keys stored in the table's own preference node; WIDTH, VIEW_INDEX and HIDDEN below are stored
   * in each column's child node instead.
   */
  private static final String SORT_DIR = "sort.dir";

private static final String SORT_COL = "sort.col";

private static final String FILTER_PATTERN = "filter.pattern";

private static final String FILTER = "filter";

private static final String WIDTH = "width";

private static final String VIEW_INDEX = "viewIndex";

private static final String HIDDEN = "hidden";

  static final Log logger = LogFactory.getLog(SortedTable.class);
  
  private static final Messages msg = Messages.getMessages(Resources.class);

  /** The view used to display the row annotations. */
	protected RowHeader rowHeader;

	/**
	 * Removed with super.removeColumn, so these columns stay out of hiddenColumnIds; the next
	 * excludeColumns call re-adds them, toPrefs saves them as hidden, and they cannot stay the
	 * sorted column.
	 */
	private List<TableColumn> excludeColumns = new ArrayList<>();
	
	/**
	 * Milliseconds tableChanged waits before resorting; zero or less resorts at once, inside
	 * tableChanged.
	 */
	private int delaySorting = 500;

	/**
	 * Size the row header reports when it has nothing to draw, so the strip takes no room.
	 */
	private static final Dimension zero;

	/**
	 * Reset the preferences for all tables in a package.
	 * 
	 * @param pkg
	 *          The package
	 */
	public static void clearPreferences(Package pkg) {
		// Same node as the default of getBasePreferences, so tables given another node through
		// setBasePreferences are not touched; child names are matched by a plain string prefix of
		// the package name.
		Preferences prefs = Preferences.userNodeForPackage(SortedTable.class)
				.node("st");

		try {
			for (String s : prefs.childrenNames()) {
				if (s.startsWith(pkg.getName())) {
					prefs.node(s).removeNode();
				}
			}
		} catch (BackingStoreException e) {
			// A store failure is only logged and leaves whatever nodes were not yet removed.
			logger.warn("Failed to clear preferences for package " + pkg.getName()
					+ ".", e);
		}
	}

	/** Remove preferences left by older versions. */
	static {
		// The "version" key in the st node gates this cleanup, so it runs once per user store; it
		// removes sibling nodes of st whose names start with "st1".
		Preferences sw = Preferences.userNodeForPackage(SortedTable.class);
		Preferences p = sw.node("st");

		if (p.getInt("version", 0) < 1) {
			try {
				String[] cn = sw.childrenNames();
				for (int i = 0; i < cn.length; i++) {
					if (cn[i].startsWith("st1")) {
						sw.node(cn[i]).removeNode();
					}
				}
			} catch (BackingStoreException e) {
				logger.info(e.getMessage(), e);
			}
			// Written even when the removal above failed, so a failed cleanup is not tried again.
			p.putInt("version", 1);
		}
		zero = new Dimension(0, 0);
	}

	/**
	 * Create a SortedTable with the specified id and data model.
	 * 
	 * @param name
	 *          The id of the table for preferences
	 * @param m
	 *          The data model
	 */
	public SortedTable(String name, TableModel m) {
		// init runs before setModel because setModel wraps a plain model only when the id is
		// non-null.
		this();
		init(name);

		setModel(m);
	}

	/**
	 * Leaves the id null and skips init, so the custom renderers, editors and row-header listener
	 * are absent until setName is called.
	 */
	public SortedTable() {
		super();
	}

	/**
	 * Create a SortedTable with the specified id.
	 * 
	 * @param name
	 *          The id of the table for preferences
	 */
	public SortedTable(String name) {
		this();
		init(name);
	}

	/**
	 * Sets the id of the table under which its preferences are stored.
	 */
	@Override
	public void setName(String name) {
		// Each call reruns init, which replaces the default renderers and editors and adds one
		// more ancestor listener.
		init(name);
	}

	/**
	 * @param c The class in which the table is located
	 * @param n The name of the specific table
	 */
	public void setName(Class<?> c, String n) {
		// Builds ids such as "com.example.Orders list"; this leading class name is what
		// clearPreferences matches against a package name.
		init(c.getName() + " " + n);
	}

	@Override
	public String getName() {
		// Returns the preference id kept by init, not the name stored by Component.
		return name;
	}
   
	/**
	 * @param name id of table
	 */
	private void init(String name) {

		this.name = name;
		// With no id nothing is persisted, so excluded and hidden columns are all put back into
		// the view.
		if (name == null) {
			excludeColumns(new int[0]);
			unhideAllColumns();
		}

		// setModel may already have created the row header.
		if (rowHeader == null) {
			rowHeader = new RowHeader();
		}

		setColumnSelectionAllowed(false);
		setSurrendersFocusOnKeystroke(true);
		// getCharWidth measures with this font unless a renderer supplies its own.
		setFont(new Font("monospaced", Font.PLAIN, 12));

		// Setup for default column rendering
		setDefaultRenderer(Date.class, new DateTimeRenderer());
		setDefaultRenderer(Boolean.class, new BooleanRenderer());
		setDefaultEditor(Boolean.class, new BooleanEditor());
		setDefaultEditor(Object.class, new ObjectCellEditor());
		setDefaultEditor(Number.class, new NumberEditor());

		// Monitor if this component is ever added to a component hierarchy.
		addAncestorListener(new AncestorListener() {
			JScrollPane scrollPane;

			@Override
			public void ancestorAdded(AncestorEvent event) {
				checkPane();
				fromPrefs();
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				checkPane();
			}

      // Walks table, then viewport, then scroll pane, and sets the row header only when the scroll
      // pane differs from the one seen before.
      protected void checkPane() {
        Container parent = getParent();
        if (parent != null) parent = parent.getParent();
        if (scrollPane != parent && parent instanceof JScrollPane) {
          scrollPane = (JScrollPane) parent;
          scrollPane.setRowHeaderView(rowHeader);
        }
      }});
	}

	/** Render row annotation */
	private class RowHeader extends JComponent {
		Icon icon = new BevelArrowIcon(2);

		/**
		 * Set by setModel; null while the table's model is not a SortedTableModel, which makes the
		 * strip draw nothing.
		 */
		SortedTableModel model;

		private RowHeader() {
			addMouseListener(new STMouseListener());
		}

		@Override
    public void paintComponent(Graphics g) {
			// Paints an icon on each of the first getMatchingCount() rows.
			if (model != null) {
				int h = model.getMatchingCount();
				// Centers the icon vertically in a row, e.g. row height 16 and icon height 8 give
				// an offset of 4.
				int offset = (getRowHeight() - icon.getIconHeight()) / 2;

				for (int i = 0; i < h; i++) {
					icon.paintIcon(this, g, 1, i * getRowHeight() + offset);
				}
			}
		}

		@Override
		public Dimension getPreferredSize() {
			if (model == null) {
				return zero;
			}

			int mc = model.getMatchingCount();
			// Width is icon plus 2 pixels and height follows the table, but only while some rows
			// match.
			return mc > 0 ? new Dimension(icon.getIconWidth() + 2, SortedTable.this.getHeight())
					: zero;
		}
	}

	/** Popup menus for header and row header */
	private class STMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		/**
		 * Checked on press and release because which event is the popup trigger differs by
		 * platform in Swing.
		 */
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// One menu is reused and rebuilt from the model on each opening.
				if (menu == null) {
					menu = new JPopupMenu();
				} else {
					menu.removeAll();
				}

				TableModel model = getModel();

				for (int i = 0; i < model.getColumnCount(); i++) {
				  // Copy of the loop index that the item's listener can capture.
				  int j = i;
  		
					boolean s = false;
					// Excluded columns get no menu entry
					for (Iterator it = excludeColumns.iterator(); it.hasNext();) {
						if (((TableColumn) it.next()).getModelIndex() == j) {
							s = true;
							break;
						}
					}
					if (s) continue;

					final JCheckBoxMenuItem item = new JCheckBoxMenuItem(model
							.getColumnName(i));

					// Checked if the column is currently shown
				  TableColumnModel cm = getColumnModel();
				  s = false;
				  for (int k=0; k < cm.getColumnCount(); k++) {
				    if (cm.getColumn(k).getModelIndex() == j) {
				      s = true;
				      break;
				    }
				  }
					item.setSelected(s);

					item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
						  TableColumnModel model = getColumnModel();
							if (!item.isSelected()) {
								// Unchecking the last visible column is refused by checking the
								// item again.
								if (model.getColumnCount() == 1) {
									item.setSelected(true);
									return;
								}
								
								item.setSelected(false);
								hideColumn(j);
								// Tells JTable a column was removed so it re-lays out and repaints
								// the table.
								columnRemoved(new TableColumnModelEvent(model, 0, 999));
							} else {
								item.setSelected(true);
								unhideColumn(j);
							}
						}
					});

					menu.add(item);
				}

				// The find and clear entries are only offered when the model can filter.
				if (model instanceof SortedTableModel) {
					menu.add(new JMenuItem(findAction));
					menu.add(new JMenuItem(unfindAction));
				}

				menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Opens the filter chooser; setModel also binds it to Ctrl+F.
	 */
	protected Action findAction = new TextAction(msg.msg("SortedTable.Sort_matching_rows_to_top")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			showFilters();
		}
	};

	/**
	 * Clears the filter through setFilter, which also saves preferences; bound to Ctrl+Shift+F.
	 */
	protected Action unfindAction = new TextAction(msg.msg("SortedTable.Clear_matches")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			setFilter(null);
		}
	};

	/**
	 * Same editing as ObjectCellEditor, but numbers are right-aligned in the text field.
	 */
	static class NumberEditor extends ObjectCellEditor {
		public NumberEditor() {
			((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
		}
	}

	/**
	 * Shows dates with medium date and time styles of the default locale; null values show as
	 * empty text.
	 */
	public static class DateTimeRenderer extends DefaultTableCellRenderer {
		DateFormat formatter;

		@Override
		public void setValue(Object value) {
			// Formatter is made on first use and then reused by this renderer.
			if (formatter == null) {
				formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.MEDIUM);
			}
			setText((value == null) ? "" : formatter.format(value));
		}
	}

	/**
	 * Preference id; while it is null nothing is saved or loaded and setModel leaves plain models
	 * unwrapped.
	 */
	private String name = null;

	/**
	 * Created on first use by getBasePreferences unless set with setBasePreferences.
	 */
	private Preferences basePreferences;

	/**
	 * When true, fromPrefs hides model columns that have no saved node, as long as some saved
	 * column is visible.
	 */
	private boolean ignoreNewColumns;

	private JPopupMenu menu;

	public void fromPrefs() {
		// Starts with unhideAllColumns so every model column is in the view before the saved state
		// decides which to hide and where to put them.
		if (name == null)
			return;
		unhideAllColumns();
		Preferences tablePrefs = getBasePreferences().node(name);
		SortedTableModel sortedTableModel = getSortedTableModel();
		if (sortedTableModel != null) {
			sortedTableModel.setDescending(tablePrefs.getBoolean(SORT_DIR, false));
			String pattern = tablePrefs.get(FILTER_PATTERN, null);
			// A saved free-text pattern takes priority over a saved filter name.
			if (pattern != null) {
				TableModelInteractiveStringFilter filter = new TableModelInteractiveStringFilter();
				selectedFilterName = pattern;
				filter.setPattern(selectedFilterName);
				sortedTableModel.setFilter(filter);
			} else {
				selectedFilterName = tablePrefs.get(FILTER, null);
				sortedTableModel.setFilterNamed(selectedFilterName);
			}
			String[] childrenNames;
			try {
				childrenNames = tablePrefs.childrenNames();
			} catch (BackingStoreException e1) {
				// A store failure here is turned into an Error rather than ignored.
				throw new Error("Failed to read preferences", e1);
			}
			// Saved nodes without a HIDDEN key count as hidden. Example: saved A visible and B
			// hidden, new column C without a node, so C is hidden; if every saved column is
			// hidden, C stays visible.
			boolean removeUnknownColumns = childrenNames != null && isIgnoreNewColumns();
			if (removeUnknownColumns) {
				removeUnknownColumns = false;
				for (String n : childrenNames) {
					if (!tablePrefs.node(n).getBoolean(HIDDEN, true)) {
						removeUnknownColumns = true;
						break;
					}
				}
			}
			for (int i = 0; i < getModel().getColumnCount(); i++) {
				Preferences p = getExistingColumnPreferences(getColumnId(i));
				int columnIndex = convertColumnIndexToView(i);
				if (columnIndex >= 0) {
					TableColumn column = getColumnModel().getColumn(columnIndex);
					// Width is stored as a fraction of the table width, e.g. 0.25 on an 800 pixel
					// table gives 200; doLayout reapplies this once the table has a real width.
					if (p != null)
						column.setPreferredWidth((int) (getWidth()
								* p.getFloat(WIDTH, (float) column.getWidth() / getWidth())));
					// A column without a node is hidden only in the removeUnknownColumns case;
					// removeColumn records it in hiddenColumnIds.
					if (p == null ? removeUnknownColumns : p.getBoolean(HIDDEN, false)) {
						removeColumn(column);
					} else if (p != null) {
						int viewIndex = p.getInt(VIEW_INDEX, -1);
						if (viewIndex > -1) {
							if (viewIndex < getColumnCount())
								moveColumn(columnIndex, viewIndex);
							else {
								logger.warn("View index of " + viewIndex + " > column count of "
										+ getColumnCount() + " for column "
										+ getModel().getColumnName(i) + ".");
								// An out-of-range saved position is deleted so it is not reapplied
								// on the next load.
								try {
									p.removeNode();
								} catch (Throwable e) {
									logger.warn("Failed to remove invalid node.", e);
								}
							}
						}
					}
				}
			}
			// Restored last, after hidden columns are gone and the columns are placed.
			sortedTableModel.setSortedColumn(tablePrefs.getInt(SORT_COL, -1));
		}
	}

	/** Unhides all columns. */
	public void unhideAllColumns() {
		// Copied and cleared first because addColumn skips any id still in hiddenColumnIds.
		Collection<TableColumn> c = new ArrayList<TableColumn>(hiddenColumnIds.values());
		hiddenColumnIds.clear();
		for (TableColumn tc : c) {
			addColumn(tc);
		}
	}

	/**
	 * Does nothing until there is an id and a SortedTableModel; then it writes the sort state, the
	 * filter and each column's node.
	 */
	public void toPrefs() {
		SortedTableModel sortedTableModel = getSortedTableModel();
		if (name == null || sortedTableModel == null)
			return;
		Preferences tablePrefs = getBasePreferences().node(name);
		tablePrefs.putInt(SORT_COL, sortedTableModel.getSortedColumn());
		tablePrefs.putBoolean(SORT_DIR, sortedTableModel.isDescending());
		TableModelFilter filter = sortedTableModel.getFilter();
		// Both filter keys are dropped so only one survives. A pattern filter stores its pattern,
		// and any other filter stores its name, or "" when there is none.
		tablePrefs.remove(FILTER);
		tablePrefs.remove(FILTER_PATTERN);
		if (filter instanceof TableModelInteractiveStringFilter) {
			String pattern = ((TableModelInteractiveStringFilter) filter).getPattern();
			if (pattern != null) {
				tablePrefs.put(FILTER_PATTERN, pattern);
			}
		} else {
			tablePrefs.put(FILTER, (filter == null) ? "" : filter.getName());
		}
		TableModel model = getModel();
		for (int i = 0; i < model.getColumnCount(); i++) {
			ColumnId columnName = getColumnId(i);
			toPrefs(columnName);
		}
	}

	/**
	 * Saves one column: visibility, plus position and width fraction when it is visible.
	 */
	private void toPrefs(ColumnId id) {
		if (name == null)
			return;
		Preferences p = getColumnPreferences(id);
		int modelIndex = convertIDToModel(id);
		boolean hidden = hiddenColumnIds.containsKeyK(id);
		// Excluded columns are saved as hidden too, even though hiddenColumnIds does not hold
		// them.
		if (!hidden) {
			for (Iterator it = excludeColumns.iterator(); it.hasNext();) {
				TableColumn tc = (TableColumn) it.next();
				if (tc.getModelIndex() == modelIndex) {
					hidden = true;
					break;
				}
			}
		}
		p.putBoolean(HIDDEN, hidden);
		// Does this column really exist in the table?
		int index = convertColumnIndexToView(modelIndex);
		// A column that is neither shown nor hidden has its node deleted instead of being given a
		// view index of -1.
		if (index < 0 && !hidden) {
			// This column is not in the table and not hidden
			logger.error("index=" + index + ", but not hidden!");
			try {
				// Remove invalid node so it does not trouble us further.
				p.removeNode();
			} catch (Exception e) {
				logger.warn("Failed to remove invalid node.", e);
			}
		} else if (hidden) {
			// Hidden columns keep no layout, so fromPrefs positions them fresh when they come
			// back.
			p.remove(VIEW_INDEX);
			p.remove(WIDTH);
		} else {
			p.putInt(VIEW_INDEX, index);
			// Fraction of table width, e.g. 200 pixels in an 800 pixel table is saved as 0.25.
			p.putFloat(WIDTH, (float) getColumnModel().getColumn(index).getWidth() / getWidth());
		}
	}

	/**
	 * Linear search over the model's column ids; -1 when no column has this id.
	 */
	private int convertIDToModel(ColumnId id) {
		TableModel model = getModel();
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (id.equals(getColumnId(i)))
				return i;
		}
		return -1;
	}

	/**
	 * Defaults to a node "st" under this class's package node, the same node clearPreferences and
	 * the static cleanup use.
	 */
	public Preferences getBasePreferences() {
		if (basePreferences == null)
			basePreferences = Preferences.userNodeForPackage(SortedTable.class).node("st");
		return basePreferences;
	}

	public void setBasePreferences(Preferences p) {
		basePreferences = p;
	}

	/**
	 * Checks with nodeExists at each level because Preferences.node would create missing nodes;
	 * returns null for a missing table or column node, with no id, or when the store fails.
	 */
	public Preferences getExistingColumnPreferences(ColumnId columnId) {
		if (name == null)
			return null;
		Preferences p = getBasePreferences();
		String columnName;
		columnName = columnId.id;
		try {
			boolean b = p.nodeExists(name);
			if (!b)
				return null;
			p = p.node(name);
			b = p.nodeExists(columnName);
			if (!b)
				return null;
		} catch (BackingStoreException e) {
			logger.info(e.getMessage(), e);
			return null;
		}
		return p.node(columnName);
	}

	/**
	 * Unlike getExistingColumnPreferences, this creates the table and column nodes if they are
	 * absent.
	 */
	private Preferences getColumnPreferences(ColumnId columnId) {
		return name == null || columnId == null ? null
				: getBasePreferences().node(name).node(columnId.id);
	}

	/**
	 * Puts the column back just after the nearest visible column with a lower model index.
	 * Example: view shows model columns 0 and 3; adding 2 appends it as [0,3,2], the neighbour is
	 * 0 at view 0, so it moves to view 1, giving [0,2,3].
	 */
	@Override
	public void addColumn(TableColumn tc) {
		ColumnId name = getColumnId(tc.getModelIndex());
		// Ids still in hiddenColumnIds are refused, so callers remove the id before re-adding.
		if (hiddenColumnIds.containsKeyK(name))
			return;
		super.addColumn(tc);
		int modelIndex = tc.getModelIndex();
		int view = -1;
		for (int left = modelIndex - 1; left >= 0; left--) {
			if ((view = convertColumnIndexToView(left)) != -1)
				break;
		}
		columnAdded(new TableColumnModelEvent(getColumnModel(), modelIndex, modelIndex));
		int c = convertColumnIndexToView(modelIndex);
		// The pre-increment turns "no visible neighbour" (-1) into view 0.
		if (c != ++view) {
			moveColumn(c, view);
		}
	}

	@Override
	public void createDefaultColumnsFromModel() {
		// Columns rebuilt by JTable get the saved widths, positions and hidden states again.
		super.createDefaultColumnsFromModel();
		fromPrefs();
	}

	/**
	 * @param modelIndexes
	 */
	public void excludeColumns(int modelIndexes[]) {
		for (TableColumn tc : excludeColumns) {
			addColumn(tc);
		}
		excludeColumns.clear();
		if (modelIndexes != null)
			for (int i = 0; i < modelIndexes.length; i++) {
				int index = modelIndexes[i];
				if (index == -1)
					continue;
				index = convertColumnIndexToView(index);
				if (index == -1)
					continue;
				TableColumn column = getColumnModel().getColumn(index);
				excludeColumns.add(column);
				// super.removeColumn bypasses this class's removeColumn, so excluded columns are
				// not recorded as hidden and the column-view listeners are not told.
				super.removeColumn(column);
			}
		SortedTableModel sortedTableModel = getSortedTableModel();
		// The sort is dropped if its column has just been excluded.
		if (sortedTableModel != null)
			sortedTableModel.setSortedColumn(verifySortedColumn(sortedTableModel.getSortedColumn()));
	}

	/**
	 * @param sc
	 * @return the sorted column, or -1 if it is excluded or hidden
	 */
	private int verifySortedColumn(int sc) {
		for (TableColumn tc : excludeColumns) {
			if (tc.getModelIndex() == sc) {
				sc = -1;
				break;
			}
		}
		try {
			if (sc != -1 && hiddenColumnIds.containsKeyK(getColumnId(sc))) {
				sc = -1;
			}
		} catch (Throwable t) {
			sc = -1;
		}
		return sc;
	}

	/** This is false if the table should not cancel edit when the table is changed. */
	private boolean cancelEditOnChange = true;

	// Track the state of a scheduled sorting event
	private boolean sortPending;

	public boolean isCancelEditOnChange() {
		return cancelEditOnChange;
	}

	public void setCancelEditOnChange(boolean cancelEditOnChange) {
		this.cancelEditOnChange = cancelEditOnChange;
	}

	/** This is true if this table should be automatically resorted when the data table changes. */
	private boolean autoSort = true;

	/**
	 * Cancels editing that a change would disturb, may schedule a resort, then lets JTable process
	 * the event.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		// The number of matching rows may have changed, so the row-header strip must be measured
		// again.
		rowHeader.invalidate();
		TableCellEditor cellEditor = getCellEditor();
		if (cellEditor != null) {
			// A null event or a first row of -1 (structure or whole-table change) cancels editing
			// even when cancelEditOnChange is false.
			if (e == null || e.getFirstRow() == -1)
				cellEditor.cancelCellEditing();
			if (cancelEditOnChange && e != null)
				// Cancel the edit if the change touches the row being edited.
				switch (e.getType()) {
				// An update cancels only if it covers the edited row, e.g. rows 3 to 5 with
				// editing row 4 cancels, editing row 6 does not.
				case TableModelEvent.UPDATE:
					if (e.getFirstRow() <= editingRow && e.getLastRow() >= editingRow)
						cellEditor.cancelCellEditing();
					break;
				default:
					// Inserts and deletes shift later rows, so an edit at or after the first
					// changed row is cancelled, e.g. insert at 10 with editing row 12 cancels.
					if (editingRow >= e.getFirstRow())
						cellEditor.cancelCellEditing();
					break;
				}
		}
		if (autoSort && !sortPending && getModel() instanceof SortedTableModel) {
			final SortedTableModel stm = (SortedTableModel) getModel();
			// Resorts only while a sort column is set and the model reports it is out of order.
			if (stm.getSortedColumn() > -1 && stm.needsSorted()) {
				sortPending = true;
				if (delaySorting > 0) {
					// One-shot Swing timer, so the resort runs later on the event thread, after
					// the event queue has caught up.
					Timer resortTimer = new Timer(delaySorting, new ActionListener() {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent evt) {
							sortHelper(stm);
						}
					});
					resortTimer.setRepeats(false);
					resortTimer.start();
				} else {
					sortHelper(stm);
				}
			}
		}
		super.tableChanged(e);
	}

	/**
	 * Resort table and maintain the selection of the rows.
	 * 
	 * @param stm
	 */
	private void sortHelper(SortedTableModel stm) {
		IntList list = saveSelection();
		getSelectionModel().clearSelection();
		stm.resort();
		restoreSelection(list);
		sortPending = false;
		notifySortListeners();
	}

	@Override
	public void setModel(TableModel model) {
		// A plain model is wrapped only when the table has an id; without one, sorting and the
		// find keys stay off.
		if (!SortedTableModel.class.isInstance(model)) {
			if (name != null)
				model = new SortedTableModel(model);
		}
		if (rowHeader == null)
			rowHeader = new RowHeader();
		super.setModel(model);
		if (SortedTableModel.class.isInstance(model)) {
			rowHeader.model = (SortedTableModel) model;
			// Ctrl+F works anywhere inside the table and in the focused header, and Shift adds the
			// clear action.
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "filter");
			getTableHeader().getInputMap(JComponent.WHEN_FOCUSED).put(ks, "filter");
			getActionMap().put("filter", findAction);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK);
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "clearfilter");
			getTableHeader().getInputMap(JComponent.WHEN_FOCUSED).put(ks, "clearfilter");
			getActionMap().put("clearfilter", unfindAction);
		} else
			rowHeader.model = null;
	}

	/** Remember which filter the user selected. */
	private String selectedFilterName = null;

	/**
	 * With exactly one filter it is applied at once; with more, a modal dialog offers a list of
	 * filter names and a free-text search field.
	 */
	public void showFilters() {
		TableModel m = getModel();
		if (!SortedTableModel.class.isInstance(m))
			return;
		// If there is more than one, present a selection list to pick from.
		SortedTableModel stm = (SortedTableModel) m;
		final List<TableModelFilter> filters = new ArrayList<TableModelFilter>(stm.getFilters());
		// The list is reversed, and the dialog model shows size minus one rows, so the filter the
		// model returns first is not offered in the list.
		Collections.reverse(filters);
		if (filters != null) {
			if (filters.size() == 1) {
				setFilter(filters.get(0));
			} else if (filters.size() > 1) {
				FilterTableModel filterModel = new FilterTableModel() {
					@Override
					protected String getFilter(int row) {
						return filters.get(row).getName();
					}

					@Override
					public int getRowCount() {
						return filters.size() - 1;
					}
				};
				final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
						msg.msg("SortedTable.Find"), Dialog.ModalityType.APPLICATION_MODAL);
				// A null id keeps this inner table out of the preferences, and sorting is turned
				// off so rows keep list order.
				SortedTable filterTable = new SortedTable(null, new SortedTableModel(filterModel));
				final JList parameterList = new JList(filters.toArray());
				final JTextField jtfSearch = new JTextField(20);
				SortedTableModel sortedTableModel = filterTable.getSortedTableModel();
				if (sortedTableModel != null) {
					sortedTableModel.setDescending(false);
					sortedTableModel.setSortedColumn(-1);
				}
				filterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				filterTable.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// Close if Esc
						if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
							dialog.setVisible(false);
					}
				});
				final ListSelectionModel model = filterTable.getSelectionModel();
				// Choosing a row records its name and clears the search text; an empty selection
				// clears the name.
				model.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Ignore extra messages.
						if (e.getValueIsAdjusting())
							return;
						ListSelectionModel lsm = (ListSelectionModel) e.getSource();
						if (lsm.isSelectionEmpty()) {
							selectedFilterName = null;
						} else {
							selectedFilterName = (String) filterTable.getValueAt(lsm.getMinSelectionIndex(), 0);
							jtfSearch.setText("");
						}
					}
				});
				// Typing clears the row selection, which through the listener above clears
				// selectedFilterName, so OK then uses the typed text.
				jtfSearch.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						filterTable.clearSelection();
					}
				});
				jtfSearch.setText(selectedFilterName);
				filterTable.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// A double-click applies the selected filter and closes the dialog.
						if (e.getClickCount() == 2) {
							setFilter(getFilterNamed(selectedFilterName));
							dialog.setVisible(false);
						}
					}
				});
				JScrollPane parameterPane = new JScrollPane(filterTable);
				JPanel listPanel = new JPanel();
				listPanel.add(parameterPane);
				JPanel searchPanel = new JPanel();
				JLabel jlblSearch = new JLabel(msg.msg("SortedTable.Enter_search_words"));
				searchPanel.add(jlblSearch);
				searchPanel.add(jtfSearch);
				final JButton btnClear = new JButton(msg.msg("SortedTable.Clear"));
				final JButton btnOk = new JButton(msg.msg("Global.OK"));
				final JButton btnCancel = new JButton(msg.msg("Global.Cancel"));
				JPanel buttonsPanel = new JPanel();
				buttonsPanel.add(btnClear);
				buttonsPanel.add(btnOk);
				buttonsPanel.add(btnCancel);
				JPanel pane = new JPanel(new BorderLayout());
				dialog.setContentPane(pane);
				SwingUtilities.getRootPane(dialog).setDefaultButton(btnOk);
				pane.add(parameterPane, BorderLayout.NORTH);
				pane.add(searchPanel, BorderLayout.CENTER);
				pane.add(buttonsPanel, BorderLayout.SOUTH);
				btnClear.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Removes the filter on the model directly; unlike setFilter, this does
						// not save preferences or refresh the row header.
						jtfSearch.setText("");
						selectedFilterName = null;
						filterTable.clearSelection();
						SortedTableModel m = (SortedTableModel) dataModel;
						m.setFilter(null);
						dialog.setVisible(false);
					}
				});
				btnOk.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean closeFlag = false;
						// Typed text wins over a selected name; the dialog stays open when
						// setFilter removed the new filter for having no matches.
						if (jtfSearch.getText().trim().length() > 0) {
							selectedFilterName = jtfSearch.getText().trim();
							setFilter(new TableModelStringFilter(selectedFilterName));
							SortedTableModel m = (SortedTableModel) dataModel;
							closeFlag = m.getFilter() != null;
						} else if (selectedFilterName != null) {
							setFilter(getFilterNamed(selectedFilterName));
							closeFlag = true;
						} else {
							ITECOptionPane.showMessageDialog(getEditorComponent(),
									msg.msg("SortedTable.No_Select"));
							closeFlag = false;
						}
						if (closeFlag) {
							dialog.setVisible(false);
						}
					}
				});
				jtfSearch.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						parameterList.clearSelection();
					}
				});
				btnCancel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
				});
				// setVisible blocks until the modal dialog is hidden, after which it is disposed.
				dialog.pack();
				dialog.setResizable(false);
				dialog.setLocationRelativeTo(dialog.getOwner());
				jtfSearch.requestFocus();
				dialog.setVisible(true);
				dialog.dispose();
			}
		}
	}

	/**
	 * Returns null when no filter of the model has this name, including for a null name.
	 */
	private TableModelFilter getFilterNamed(String name) {
		SortedTableModel m = (SortedTableModel) dataModel;
		for (Iterator it = m.getFilters().iterator(); it.hasNext();) {
			TableModelFilter filter = (TableModelFilter) it.next();
			if (filter.getName().equals(name)) {
				return filter;
			}
		}
		return null;
	}

	/**
	 * @param filter Null to clear a filter.
	 */
	public void setFilter(TableModelFilter filter) {
		// Assumes dataModel is a SortedTableModel; without a filter no activation is asked for and
		// the filter is cleared.
		SortedTableModel m = (SortedTableModel) dataModel;
		// A response of 2 cancels the operation, 1 clears the filter.
		int response = filter == null ? 1 : filter.activate(this);
		if (response != 2) {
			if (filter == null || response == 1)
				filter = null;
			IntList oldSelection = saveSelection();
			m.setFilter(filter);
			// With matches the first row is selected and the view scrolls to the top.
			if (m.getMatchingCount() > 0) {
				if (getRowSelectionAllowed())
					setRowSelectionInterval(0, 0);
				scrollRectToVisible(new Rectangle(0, 0, 0, 0));
			} else {
				// A filter with no matches is reported and removed again, and the previous
				// selection returns.
				if (filter != null) {
					JOptionPane.showMessageDialog(null, msg.msg("SortedTable.No_matches_found"));
					m.setFilter(null);
				}
				restoreSelection(oldSelection);
			}
			// Repaints the row-header view of the enclosing scroll pane because the matching count
			// changed.
			Container parent = getParent();
			if (parent != null && parent.getParent() instanceof JScrollPane) {
				JScrollPane sp = (JScrollPane) parent.getParent();
				Component c = sp.getRowHeader().getView();
				c.invalidate();
				c.repaint();
			}
		}
		// Runs even when activation cancelled the change.
		toPrefs();
	}

	/**
	 * Maps each saved unsorted row to its current view row and adds it to the selection; null or
	 * empty lists do nothing.
	 */
	public void restoreSelection(IntList s) {
		int l;
		if (s != null && (l = s.size()) > 0) {
			ListSelectionModel lsm = getSelectionModel();
			for (int i = 0; i < l; i++) {
				int sr = getSortedRow(s.get(i));
				lsm.addSelectionInterval(sr, sr);
			}
		}
	}

	/**
	 * With no selection both ends are -1, the loop checks index -1 once and skips it, and an empty
	 * list is returned.
	 */
	public IntList saveSelection() {
		ListSelectionModel lsm = getSelectionModel();
		IntList s = null;
		if (lsm != null) {
			s = new IntList();
			int max = lsm.getMaxSelectionIndex();
			for (int i = lsm.getMinSelectionIndex(); i <= max; i++) {
				if (!lsm.isSelectedIndex(i))
					continue;
				s.add(getUnsortedRow(i));
			}
		}
		return s;
	}

	private boolean showDataTips;

	/**
	 * @param showDataTips The showDataTips to set.
	 */
	public void setShowDataTips(boolean showDataTips) {
		this.showDataTips = showDataTips;
	}

	/**
	 * @return Returns the showDataTips.
	 */
	public boolean getShowDataTips() {
		return showDataTips;
	}

	/**
	 * The model column from which the tool tip is taken, or a negative value
	 * to show the tool tip or value of the current cell.
	 */
	private int toolTipColumn = -1;

	/** Setting this also sets showDataTips to true. */
	public void setToolTipColumn(int toolTipColumn) {
		// Turning on data tips is needed, since getToolTipText reads toolTipColumn only when they
		// are on.
		showDataTips = true;
		this.toolTipColumn = toolTipColumn;
	}

	/**
	 * @return Returns the toolTipColumn.
	 */
	public int getToolTipColumn() {
		return toolTipColumn;
	}

	/**
	 * Set the maximum width of a column to a fixed number of characters.
	 * 
	 * @param modelCol The model column.
	 * @param charCnt The number of characters to match in the widest part of the column.
	 */
	public void setMaxCharWidth(int modelCol, int charCnt) {
		// A hidden column has a view index of -1, so getCharWidth returns -1 and nothing changes;
		// e.g. an 8 pixel advance and 10 characters give 80 pixels.
		TableColumnModel cm = getColumnModel();
		int col = convertColumnIndexToView(modelCol);
		int w = getCharWidth(col, charCnt);
		if (w > 0)
			cm.getColumn(col).setMaxWidth(w);
	}

	/**
	 * The model column is converted to a view index, and hidden columns are skipped.
	 */
	public void setMaxWidth(int modelCol, int width) {
		TableColumnModel cm = getColumnModel();
		int col = convertColumnIndexToView(modelCol);
		if (col >= 0)
			cm.getColumn(col).setMaxWidth(width);
	}

	public void setMinWidth(int modelCol, int width) {
		TableColumnModel cm = getColumnModel();
		int col = convertColumnIndexToView(modelCol);
		if (col >= 0)
			cm.getColumn(col).setMinWidth(width);
	}

	/**
	 * Equal minimum and maximum fix the column at this width.
	 */
	public void setFixedWidth(int modelCol, int width) {
		setMinWidth(modelCol, width);
		setMaxWidth(modelCol, width);
	}

	public void setPreferredWidth(int modelCol, int width) {
		TableColumnModel cm = getColumnModel();
		int col = convertColumnIndexToView(modelCol);
		if (col >= 0)
			cm.getColumn(col).setPreferredWidth(width);
	}

	private boolean layedout = false;

	@Override
	public void doLayout() {
		// The first layout with a positive width reapplies the preferences, because the saved
		// widths are fractions of that width; while the width is 0 this repeats.
		if (!layedout) {
			layedout = getWidth() > 0;
			super.doLayout();
			fromPrefs();
		}
		// Second layout applies the preferred widths that fromPrefs just set.
		super.doLayout();
	}

	public void removeModelColumns(int modelColumns[]) {
		for (int i = 0; i < modelColumns.length; i++) {
			removeModelColumn(modelColumns[i]);
		}
	}

	/**
	 * @param charCnts Array of the number of char for all columns or -1
	 */
	public void setPreferredCharWidths(int charCnts[]) {
		for (int i = 0; i < charCnts.length; i++)
			setPreferredCharWidth(i, charCnts[i]);
	}

	/**
	 * @param charCnts Array of the number of char for all columns or -1
	 */
	public void setMaxCharWidths(int charCnts[]) {
		for (int i = 0; i < charCnts.length; i++)
			setMaxCharWidth(i, charCnts[i]);
	}

	/**
	 * Set the preferred width of a column to a fixed number of characters.
	 * 
	 * @param modelCol The model column.
	 * @param charCnt The number of characters to match in the widest part of the column.
	 */
	public void setPreferredCharWidth(int modelCol, int charCnt) {
		TableColumnModel cm = getColumnModel();
		int col = convertColumnIndexToView(modelCol);
		int w = getCharWidth(col, charCnt);
		if (w > 0)
			cm.getColumn(col).setPreferredWidth(w);
	}

	/**
	 * Hides the column unless the preferences already decide its visibility.
	 * 
	 * @param modelCol
	 */
	public void removeModelColumn(int modelCol) {
		int i = convertColumnIndexToView(modelCol);
		if (i >= 0) {
			Preferences p = getExistingColumnPreferences(getColumnId(modelCol));
			if (p == null || p.get(HIDDEN, null) == null) {
				hideColumn(modelCol);
			}
		}
	}

	/**
	 * Columns taken out of the view, keyed by id so they can be re-added; addColumn refuses any id
	 * still here.
	 */
	private MapK<ColumnId, TableColumn> hiddenColumnIds = new HashMapK<ColumnId, TableColumn>();

	/**
	 * Told after each resort done by sortHelper.
	 */
	private List<SortListener> sortListeners = new ArrayList<SortListener>();

	public boolean addSortListener(SortListener listener) {
		return sortListeners.add(listener);
	}

	public List<SortListener> getSortListeners() {
		if (sortListeners == null)
			sortListeners = new ArrayList<SortListener>();
		return sortListeners;
	}

	public boolean removeSortListener(SortListener listener) {
		return sortListeners.remove(listener);
	}

	private void notifySortListeners() {
		for (SortListener l : getSortListeners()) {
			l.tableSorted(this);
		}
	}

	public interface SortListener {
		public void tableSorted(SortedTable table);
	}

	/**
	 * Each one gets a whole-table event after every removeColumn and unhideColumn call.
	 */
	private List<TableModelListener> columnViewChangedEvents = new ArrayList<TableModelListener>();

	public void addColumnViewChangedListener(TableModelListener listener) {
		columnViewChangedEvents.add(listener);
	}

	/**
	 * @param id
	 */
	public boolean getColumnHiddenById(ColumnId id) {
		return hiddenColumnIds.containsKeyK(id);
	}

	@Override
	public void removeColumn(TableColumn aColumn) {
		// Recorded as hidden before JTable removes it, so any removal through this method counts
		// as a hidden column; the sort is dropped if its column was hidden.
		hiddenColumnIds.put(getColumnId(aColumn.getModelIndex()), aColumn);
		SortedTableModel sortedTableModel = getSortedTableModel();
		if (sortedTableModel != null) {
			sortedTableModel.setSortedColumn(verifySortedColumn(sortedTableModel.getSortedColumn()));
		}
		super.removeColumn(aColumn);
		for (TableModelListener listener : columnViewChangedEvents) {
			listener.tableChanged(new TableModelEvent(getModel()));
		}
	}

	/**
	 * @param modelIndex
	 */
	public void unhideColumn(int modelIndex) {
		// Re-adds the column only if it was hidden, but always saves the column and tells the
		// listeners.
		ColumnId id = getColumnId(modelIndex);
		TableColumn tc = hiddenColumnIds.removeK(id);
		if (tc != null) {
			addColumn(tc);
		}
		toPrefs(id);
		for (TableModelListener listener : columnViewChangedEvents) {
			listener.tableChanged(new TableModelEvent(getModel()));
		}
	}

	/**
	 * @param modelIndex
	 */
	public void hideColumn(int modelIndex) {
		// The column's visibility is saved even if it was already out of the view.
		int col = convertColumnIndexToView(modelIndex);
		if (col >= 0)
			removeColumn(getColumnModel().getColumn(col));
		toPrefs(getColumnId(modelIndex));
	}

	/**
	 * @param col
	 * @param charCnt
	 */
	private int getCharWidth(int col, int charCnt) {
		// col is a view index; -1 marks a column not in the view.
		if (col < 0)
			return -1;
		Font f = getFont();
		FontMetrics defaultMetrics = f != null ? getFontMetrics(f) : null;
		Component c;
		// Hiding a column can change the columns available at this exact instant.
		try {
			TableColumn tableColumn = getColumnModel().getColumn(col);
			TableCellRenderer renderer = tableColumn.getCellRenderer();
			if (renderer == null)
				renderer = getDefaultRenderer(getColumnClass(col));
			c = renderer.getTableCellRendererComponent(this, null, false, false, 0, 0);
		} catch (Throwable e) {
			c = null;
		}
		FontMetrics metrics;
		if (c != null && (f = c.getFont()) != null) {
			metrics = c.getFontMetrics(f);
		} else {
			metrics = defaultMetrics;
		}
		if (metrics != null) {
			int advance;
			// FontMetrics gives -1 when the largest advance is unknown, so the width of 'M' is
			// used instead.
			if (((advance = metrics.getMaxAdvance()) <= 0))
				advance = metrics.charWidth('M');
			return advance * charCnt;
		}
		return -1;
	}

	/**
	 * Handed to each new tooltip; setMaxTipSize copies into this object and getMaxTipSize returns
	 * it directly.
	 */
	private Dimension maxTipSize = new Dimension(300, 400);

	@Override
	public String getToolTipText(MouseEvent event) {
		if (showDataTips) {
			int row = rowAtPoint(event.getPoint());
			int col = columnAtPoint(event.getPoint());
			if (row >= 0 && col >= 0) {
				String toolTip = null;
				// The renderer's own tooltip wins over the cell value, unless toolTipColumn names
				// a model column to read instead.
				TableCellRenderer tcr = getCellRenderer(row, col);
				if (tcr != null) {
					Component c = tcr.getTableCellRendererComponent(this, getValueAt(row, col),
							isCellSelected(row, col), hasFocus(), row, col);
					if (JComponent.class.isInstance(c)) {
						JComponent jc = (JComponent) c;
						toolTip = jc.getToolTipText();
					}
				}
				Object o = toolTipColumn < 0 ? (toolTip == null ? getValueAt(row, col) : toolTip)
						: getModel().getValueAt(row, toolTipColumn);
				String s = o == null ? null : o.toString();
				// Empty text gives null, so no tip is shown.
				return s == null || s.length() == 0 ? null : s;
			}
		}
		return super.getToolTipText(event);
	}

	public void setMaxTipSize(Dimension d) {
		maxTipSize.setSize(d);
	}

	public Dimension getMaxTipSize() {
		return maxTipSize;
	}

	@Override
	public JToolTip createToolTip() {
		MultiLineToolTip tip = new MultiLineToolTip();
		tip.setMaximumSize(maxTipSize);
		tip.setComponent(this);
		return tip;
	}

	@Override
	public JTableHeader createDefaultTableHeader() {
		// Header gets the same column popup as the row header.
		JTableHeader t = new SortedTableHeader(columnModel);
		t.addMouseListener(new STMouseListener());
		return t;
	}

	/**
	 * Maps the row through the model before asking JTable whether it is selected.
	 */
	public boolean isSortedRowSelected(int row) {
		return super.isRowSelected(dataModel instanceof SortedTableModel
				? ((SortedTableModel) dataModel).getSortedRow(row) : row);
	}

	/**
	 * Plain models do no mapping, so the row is returned unchanged.
	 */
	public int getSortedRow(int row) {
		return dataModel instanceof SortedTableModel ? ((SortedTableModel) dataModel).getSortedRow(row) : row;
	}

	public int getUnsortedRow(int row) {
		return dataModel instanceof SortedTableModel ? ((SortedTableModel) dataModel).getUnsortedRow(row) : row;
	}

	private JLabel errorRenderer;

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c;
		try {
			// Any failure while rendering a cell shows a bold red label with the message, or the
			// exception class name, in place of the cell, so the rest still paints.
			c = super.prepareRenderer(renderer, row, column);
		} catch (Throwable t) {
			String m = t.getMessage();
			logger.info(m, t);
			if (errorRenderer == null) {
				errorRenderer = new JLabel();
				errorRenderer.setForeground(Color.red);
				errorRenderer.setFont(getFont().deriveFont(Font.BOLD));
			}
			if (m == null)
				m = t.getClass().getName();
			errorRenderer.setText(msg.msg("SortedTable.ERROR_") + m);
			c = errorRenderer;
		}
		return c;
	}

	/**
	 * @return the model if it is a SortedTableModel, otherwise null
	 */
	public SortedTableModel getSortedTableModel() {
		TableModel model = getModel();
		return SortedTableModel.class.isInstance(model) ? (SortedTableModel) model : null;
	}

	/**
	 * @param ignoreNewColumns The ignoreNewColumns to set.
	 */
	public void setIgnoreNewColumns(boolean ignoreNewColumns) {
		this.ignoreNewColumns = ignoreNewColumns;
	}

	/**
	 * @return Returns the ignoreNewColumns.
	 */
	public boolean isIgnoreNewColumns() {
		return ignoreNewColumns;
	}

	/**
	 * @return Returns the delaySorting.
	 */
	public int getDelaySorting() {
		return delaySorting;
	}

	/**
	 * @param delaySorting The delaySorting to set.
	 */
	public void setDelaySorting(int delaySorting) {
		this.delaySorting = delaySorting;
	}

	/**
	 * @return Returns the autoSort. This is true if this table should be
	 *         automatically resorted when the data table changes.
	 */
	public boolean isAutoSort() {
		return autoSort;
	}

	/**
	 * @param autoSort The autoSort to set. This is true if this table should be
	 *          automatically resorted when the data table changes.
	 */
	public void setAutoSort(boolean autoSort) {
		this.autoSort = autoSort;
	}

	/**
	 * Key of hiddenColumnIds and name of each column's preference node; equality and hash use only
	 * the id string.
	 */
	static class ColumnId {
		final String id;

		@Override
		public boolean equals(Object o) {
			return id.equals(((ColumnId) o).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		ColumnId(String id) {
			this.id = id;
		}
	}

	/**
	 * A plain model falls back to the column name as the id.
	 */
	private ColumnId getColumnId(int index) {
		TableModel tableModel = getModel();
		return SortedTableModel.class.isInstance(tableModel) ? ((SortedTableModel) tableModel).getColumnId(index)
				: new ColumnId(tableModel.getColumnName(index));
	}
}
