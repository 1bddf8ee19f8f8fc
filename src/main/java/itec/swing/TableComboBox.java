package itec.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A combination table and text field that brings up a popup table of available
 * values. If the text is changed to match a row in the data table, that row
 * will automatically be selected. Up & down arrow keys move through available
 * values. <i>Strict</i> means that the text must match a row in the current
 * data table, otherwise the value will be null. The table contents don't have
 * to be loaded at construction time; they can be set via the setTableModel
 * method.
 */
public class TableComboBox extends JPanel
{
	static final Log logger = LogFactory.getLog(TableComboBox.class);
	static final private Format formatter = NumberFormat.getInstance();
	private TableComboField field = new TableComboField();
	private JButton button;
	private SortedTable table;
	private JScrollPane sp;

	/*
	 * Exposes the protected processKeyBinding method to the enclosing panel.
	 */
	private class TableComboField extends JTextField
	{
		boolean doProcessKeyBinding(KeyStroke ks, KeyEvent e, int condition,
				boolean pressed)
		{
			return processKeyBinding(ks, e, condition, pressed);
		}

		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
				int condition, boolean pressed)
		{
			// Repaints the whole panel, not just the field, on every key binding the field
			// processes.
			TableComboBox.this.repaint();
			return super.processKeyBinding(ks, e, condition, pressed);
		}
	}

	private JWindow window = null;
	private int valueColumn;
	private int displayColumn;
	private boolean numeric;
	private boolean strict;
	private int selectedRow = -1;
	private boolean isComboSelecting;
	private boolean isTextUpdating;
	private DocumentListener docListener;
	private int preferredWidth;
	private int preferredHeight;
	private boolean editable = true;

	public TableComboBox(Window owner, int width, int height)
	{
		super(new BorderLayout(), false);
		table = new SortedTable(null);
		table.setFont(getFont());
		table.setFocusable(false);
		preferredHeight = height;
		preferredWidth = width;
		field.setFont(getFont());
		button = new BasicArrowButton(SwingConstants.SOUTH);
		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		field.setBorder(BorderFactory.createEmptyBorder());
		setBorder((new JComboBox()).getBorder());
		sp = new JScrollPane(table);
		window = new JWindow(owner);
		window.getContentPane().add(sp);
		// The popup never takes focus, so the field keeps it and its focusLost handler doesn't
		// hide the popup as soon as it opens.
		window.setFocusableWindowState(false);

		// Propagate the nextFocus property from the panel to the field
		// component, looking up the setter by reflection.
		try
		{
			this.addPropertyChangeListener("nextFocus",
					new PropertyChangeListener()
					{
						// getMethod runs while the anonymous listener is being built, so a
						// NoSuchMethodException escapes its construction and is caught by the
						// outer try; in that case no listener is added.
						Method setNext = TableComboField.class.getMethod(
								"setNextFocusableComponent", Component.class);

						@Override
						public void propertyChange(
								PropertyChangeEvent propertyChangeEvent)
						{
							try
							{
								setNext.invoke(field, propertyChangeEvent
										.getNewValue());
							}
							catch (IllegalAccessException iae)
							{
								// Should not normally happen...
								logger.debug(iae);
							}
							catch (InvocationTargetException ite)
							{
								// User code problem
								logger.warn(ite);
							}
						}
					});
		}
		catch (NoSuchMethodException nsme)
		{ /* setter not available: nothing to propagate */
		}

		//
		// TextField document listener is for the type-in feature.
		//
		docListener = new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				processChange();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				processChange();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{ /* Not Used */
			}

			private void processChange()
			{
				// Text set from code (isTextUpdating) must not restart the search or reopen the
				// popup.
				if (!isTextUpdating)
				{
					showWindow();
					// Each edit re-searches the display column; no match clears the selection (row
					// -1).
					updateSelectedRow(findRow(displayColumn, field.getText()));
				}
			}
		};
		field.getDocument().addDocumentListener(docListener);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (!window.isVisible())
				{
					showWindow();
					field.requestFocus();
				}
				else
					hideWindow();
			}
		});

		//
		// Make sure the popup window is hidden properly.
		//
		addAncestorListener(new AncestorListener()
		{
			@Override
			public void ancestorAdded(AncestorEvent e)
			{
				TableComboBox.this.revalidate();
				TableComboBox.this.repaint();
			}

			@Override
			public void ancestorMoved(AncestorEvent e)
			{ /* Not Used */
			}

			@Override
			public void ancestorRemoved(AncestorEvent e)
			{
				hideWindow();
			}
		});

		//
		// Map the up & down arrows to the table when the edit field is focused.
		//
		InputMap im = field.getInputMap();
		im.put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
		im.put(KeyStroke.getKeyStroke("DOWN"), "selectNextRow");
		im.put(KeyStroke.getKeyStroke("KP_DOWN"), "selectNextRow");
		im.put(KeyStroke.getKeyStroke("UP"), "selectPreviousRow");
		im.put(KeyStroke.getKeyStroke("KP_UP"), "selectPreviousRow");

		ActionMap am = field.getActionMap();
		am.put("escape", new EscapeFieldAction());
		am.put("selectNextRow", new TableAction("selectNextRow"));
		am.put("selectPreviousRow", new TableAction("selectPreviousRow"));
		//
		// Since we have simple selection of a single value, restrict the table
		// just
		// to that mode.
		//
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		//
		// When a selection is made, call our updateField() method to update
		// the
		// text field from the selected table row.
		//
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					@Override
					public void valueChanged(ListSelectionEvent e)
					{
						// Only the final selection is applied, not intermediate adjusting states.
						if (!e.getValueIsAdjusting())
							updateField();
					}
				});
		// A click on the row that is already selected raises no selection event, so this still
		// closes the popup; no action fires because the row is unchanged.
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// ignore clicks while the component is disabled
				if (TableComboBox.this.isEnabled())
					updateField();
			}
		});

		//
		// If focus leaves the field or drop down button, hide the window. If
		// strict
		// data entry matching is enabled, force a value update.
		field.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{/*
			 * Probably not used; we forward to field
			 */}

			@Override
			public void focusLost(FocusEvent e)
			{
				// Temporary losses, such as switching windows, keep the popup state and don't
				// commit.
				if (!e.isTemporary())
				{
					hideWindow();
					// Strict mode commits the table selection. With no selected row the typed text
					// stays, but getValue returns null.
					if (strict)
					{
						updateField();
					}
					else if (dirty)
					{
						fireActionEvent();
					}
				}
			}
		});
		// capture focus: forward focus to field
		FocusListener fl = new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				if (!e.isTemporary())
					field.requestFocus();
			}

			@Override
			public void focusLost(FocusEvent e)
			{/* Not Used */
			}
		};
		// Calls super directly because this class's addFocusListener forwards to the field.
		super.addFocusListener(fl);
		button.addFocusListener(fl);

		// prevents focusing
		sp.setFocusable(false);
		sp.getHorizontalScrollBar().setFocusable(false);
		sp.getVerticalScrollBar().setFocusable(false);

		// Clicking the arrow button leaves focus in the field.
		button.setFocusable(false);
	}

	/**
	 * Takes the table's selection as current. A changed row sets dirty so an action event follows.
	 * During arrow-key navigation (isComboSelecting) only selectedRow and dirty change; the text
	 * and popup are left as they are until the choice is committed.
	 */
	private void updateField()
	{
		int r = table.getSelectedRow();

		// update dirty - if dirty, action event will be fired on focus lost
		if (selectedRow != r)
			dirty = true;
		selectedRow = r;

		if (!isComboSelecting)
		{
			if (r >= 0)
			{
				try
				{
					isTextUpdating = true;
					// Shared NumberFormat in the default locale, e.g. 1234.5 shows as "1,234.5"
					// under US English.
					if (numeric)
						field
								.setText(formatter.format(table.getModel()
										.getValueAt(r, displayColumn)));
					else
						field.setText(table.getModel().getValueAt(r,
								displayColumn).toString());
				}
				finally
				{
					// Reset even if formatting or toString throws.
					isTextUpdating = false;
				}
			}
			hideWindow();
			// select if changed
			if (dirty)
				fireActionEvent();
		}
	}

	//
	// Routes INPUT_MAP actions to the table when the field is focused.
	//
	private class TableAction extends AbstractAction
	{
		String cmd;

		TableAction(String cmd)
		{
			this.cmd = cmd;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// If table is not visible, treat nav as button click
			if (!window.isVisible())
			{
				showWindow();
			}
			else
			{
				Action action = table.getActionMap().get(cmd);
				try
				{
					// Keeps the selection listener's updateField from rewriting the text and
					// hiding the popup while the user only moves the highlight.
					isComboSelecting = true;
					action.actionPerformed(new ActionEvent(table,
							ActionEvent.ACTION_PERFORMED, this.cmd, e.getWhen(),
							e.getModifiers()));
				}
				finally
				{
					isComboSelecting = false;
				}
			}
		}
	}

	private class EscapeFieldAction extends AbstractAction
	{
		EscapeFieldAction()
		{
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			hideWindow();
			// A permanent focus loss makes the field's focusLost commit the value.
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.clearGlobalFocusOwner();
		}
	}

	//
	// Handle focused INPUT_MAP actions (i.e. when edit control is focused).
	//
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
			int condition, boolean pressed)
	{
		// Panel bindings come first; unhandled keys reaching the panel are handed to the field's
		// bindings.
		return super.processKeyBinding(ks, e, condition, pressed)
				|| field.doProcessKeyBinding(ks, e, condition, pressed);
	}

	/**
	 * If the lookup window is visible it is hidden.
	 */
	public void hideWindow()
	{
		// Queued on the event thread, so a hide requested after a show runs after it.
		SwingUtilities.invokeLater(hideWindow);
	}

	private Runnable hideWindow = new Runnable()
	{
		@Override
		public void run()
		{
			if (window.isVisible())
				window.setVisible(false);
		}
	};

	/**
	 * If the lookup window is not visible, it will be displayed just below the
	 * edit field. If there is not enough room to display it below the edit
	 * field, it will be above the edit field. If there is not enough room
	 * horizontally, it is moved left to fit within the screen width.
	 */
	public void showWindow()
	{
		// only when editable and the field is on screen
		if (editable && !window.isVisible() && field.isShowing())
		{
			// Screen position is taken now; the queued runnable moves this same Point below or
			// above the field.
			windowLocation = field.getLocationOnScreen();
			SwingUtilities.invokeLater(showWindow);
		}
	}

	private Point windowLocation = null;

	private Runnable showWindow = new Runnable()
	{
		@Override
		public void run()
		{
			if (windowLocation == null)
				return;

			// we have to set the preferred size to get pack to size correctly
			table.setPreferredScrollableViewportSize(new Dimension(
					preferredWidth, preferredHeight));
			window.pack(); // this works to size the table view
			// After pack the table height is the total row height. With 5 rows of 16 pixels (80)
			// and preferredHeight 200, the viewport shrinks to 80.
			int h = table.getHeight();
			// if the table needs less height, shrink the viewport to it
			if (h < preferredHeight)
			{
				table.setPreferredScrollableViewportSize(new Dimension(
						preferredWidth, h));
				window.pack();
			}

			// get bounds of the screen
			Rectangle r = window.getGraphicsConfiguration().getBounds();
			// get screen insets (taskbar, etc)
			Toolkit kit = Toolkit.getDefaultToolkit();
			Insets insets = kit.getScreenInsets(window
					.getGraphicsConfiguration());

			// adjust width if we would go off display
			if (window.getWidth() + windowLocation.x > r.x + r.width - insets.right)
				windowLocation.x = r.x + r.width - window.getWidth();

			// display below combobox or above, based on room
			if (window.getHeight() + windowLocation.y + field.getHeight() > r.y + r.height
					- insets.bottom)
				windowLocation.translate(0, -window.getHeight());
			else
				windowLocation.translate(0, field.getHeight());
			// locate and show
			window.setLocation(windowLocation);
			window.setVisible(true);
			window.toFront();
		}
	};

	/**
	 * Sets the number of columns in the text field
	 */
	public void setTextColumns(int columns)
	{
		field.setColumns(columns);
	}

	/**
	 * Sets the horizontal alignment of the text field text
	 */
	public void setHorizontalAlignment(int align)
	{
		field.setHorizontalAlignment(align);
	}

	/**
	 * Sets the column headers of the lookup table. Must be set before other
	 * properties so that column numbers are known.
	 */
	public void setColumnNames(String[] names)
	{
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < names.length; ++i)
			cm.getColumn(i).setHeaderValue(names[i]);
	}

	/**
	 * Sets the data column to return as the value of the selected table row.
	 * Must be set prior to setValue calls.
	 */
	public void setValueColumn(int column)
	{
		valueColumn = column;
	}

	/**
	 * Sets the data column to use as the displayed text in the edit field.
	 */
	public void setDisplayColumn(int column)
	{
		displayColumn = column;
	}

	/**
	 * Sets numeric mode: the selected display value is formatted as a number.
	 */
	public void setNumeric(boolean nf)
	{
		numeric = nf;
	}

	/**
	 * Sets the strict mode to strict entry (values must be in table).
	 */
	public void setStrict(boolean nf)
	{
		strict = nf;
	}

	/**
	 * Sets the tables contents. The table automatically sorts on the display
	 * column. Should be be called after all other configuration methods.
	 */
	public void setTableModel(TableModel tm)
	{
		// Sorting uses displayColumn as it is at this call, so set the display column first.
		// findRow's sorted search depends on this order.
		SortedTableModel stm = new SortedTableModel(tm);
		stm.sortByColumn(displayColumn);
		table.setModel(stm);
	}

	/**
	 * Set the column to use as table tool tips,
	 * 
	 * @param toolTipColumn
	 *            column containing tool tip text, or -1 to clear tips
	 */
	public void setToolTipColumn(int toolTipColumn)
	{
		table.setToolTipColumn(toolTipColumn);
	}

	/**
	 * Get the currently set tool tip column.
	 * 
	 * @return tool tip column index, or -1 if disabled
	 */
	public int getToolTipColumn()
	{
		return table.getToolTipColumn();
	}

	/**
	 * Gets the currently set table column that provides the selection value.
	 */
	public int getValueColumn()
	{
		return valueColumn;
	}

	/**
	 * Gets the current numeric setting.
	 */
	public boolean isNumeric()
	{
		return numeric;
	}

	/**
	 * Gets the current table data.
	 */
	public TableModel getTableModel()
	{
		return ((SortedTableModel) table.getModel()).getModel();
	}

	/**
	 * Gets a reference to the combobox dropdown table. This can be used to
	 * modify the table's attributes (selection, renderer, table header, etc.),
	 * but not the table's data.
	 * 
	 * @return reference to the table object
	 */
	public SortedTable getTable()
	{
		return table;
	}

	/**
	 * Sets the text field font (and the internal table font). Initially, this
	 * propogates from the parent panel.
	 */
	@Override
	public void setFont(Font font)
	{
		super.setFont(font);
		// JPanel's constructor can call setFont before the field initializers have run, when field
		// and table are still null.
		if (field != null)
			field.setFont(font);
		if (table != null)
			table.setFont(font);

	}

	private static final Class<?>[] argTypes =
	{ String.class };

	//
	// Find the row whose value in the given column matches the search string.
	// If the column is sorted ascending and its class can be constructed from
	// a String, rows are scanned until an equal value is found, or until the
	// first greater value, which is returned only if it begins with the
	// search string. Otherwise an exact text match is looked for first, then
	// the first value beginning with the search string.
	//
	int findRow(int col, String value)
	{
		// Null or empty text never matches.
		if (value != null && value.length() != 0)
		{
			int max = table.getRowCount();
			SortedTableModel sm = (SortedTableModel) table.getModel();
			if (sm.isColumnSorted(col) && !sm.isColumnDescending(col))
			{
				Class<?> cc = sm.getColumnClass(col);
				try
				{
					if (Comparable.class.isAssignableFrom(cc))
					{
						@SuppressWarnings(
						{ "unchecked", "rawtypes" })
						Class<Comparable<Object>> cco = ((Class) cc);
						// Builds a value of the column's class from the search text through a
						// String constructor, e.g. "42" becomes Integer 42. Any failure, such as
						// "4a" in an Integer column or a class with no such constructor, is caught
						// below and gives -1.
						Comparable<Object> o = cco.getConstructor(argTypes)
								.newInstance(value);
						for (int row = 0; row < max; row++)
						{
							@SuppressWarnings("rawtypes")
							Comparable val = (Comparable) sm.getValueAt(row,
									col);
							if (val != null)
							{
								int c = o.compareTo(val);
								if (c == 0)
									return row;
								// The column is ascending, so the first greater value ends the
								// scan. For search "12" over Integers [5, 11, 120], 12 < 120 and
								// "120" starts with "12", so row 2 is returned. Over [5, 13], 13
								// is returned as no match.
								if (c < 0)
								{
									if (val != null
											&& val.toString().startsWith(value))
										return row;
									else
										return -1;
								}
							}
						}
					}
					return -1;
				}
				catch (Throwable t)
				{
					return -1;
				}
			}
			else
			{
				int row;
				for (row = 0; row < max; row++)
				{
					Object val = sm.getValueAt(row, col);
					if (val != null && val.toString().equals(value))
						return row;
				}
				// With no exact text match, falls back to the first row whose text starts with the
				// search value.
				for (row = 0; row < max; row++)
				{
					Object val = sm.getValueAt(row, col);
					if (val != null && val.toString().startsWith(value))
						return row;
				}
			}
		}
		return -1;
	}

	//
	// Perform update, clear existing selection.
	//
	protected void updateSelectedRow(int selectedRow)
	{
		// if combo changed, ensure that the selection event always fires
		// (we dont want to miss an event if an item is re-selected)
		if (table.getSelectedRow() != selectedRow)
		{
			// Any change marks dirty so a later focus loss or commit fires an action event.
			dirty = true;
			try
			{
				// Stops the selection listener from overwriting the text the user is typing.
				isComboSelecting = true;
				table.clearSelection();
				this.selectedRow = selectedRow;
				// Out-of-range rows, including -1, leave the table with no selection.
				if (selectedRow >= 0
						&& selectedRow < getTableModel().getRowCount())
				{
					table.setRowSelectionInterval(selectedRow, selectedRow);
					table.scrollRectToVisible(table.getCellRect(selectedRow, 0,
							true));
				}
			}
			finally
			{
				isComboSelecting = false;
			}
		}
		// Beeps on every strict edit that matches no row.
		if (strict && selectedRow < 0)
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Sets the selected row.
	 * 
	 * @param unsortedRow
	 *            zero-based row index
	 */
	public void setSelectedRow(int unsortedRow)
	{
		dirty = false;
		// Converts a model row to its position in the sorted view. dirty is cleared so a selection
		// made from code fires no action event.
		selectedRow = table.getSortedRow(unsortedRow);
		if (table.getSelectedRow() != selectedRow)
		{
			if (selectedRow >= 0
					&& selectedRow < getTableModel().getRowCount())
			{
				table.setRowSelectionInterval(selectedRow, selectedRow);
				table.scrollRectToVisible(table.getCellRect(selectedRow, 0,
						true));
			}
			else
				table.clearSelection();
		}
	}

	private boolean dirty;

	/**
	 * Sets the displayed text and the selection row from a value and search. If
	 * the value cannot be matched to a row, then the value's text is displayed
	 * without a selection.
	 */
	public void setValue(Object value)
	{
		// Searches the value column but displays the display column. An unmatched value is shown
		// as its own text with no selection.
		updateSelectedRow(findRow(valueColumn,
				value == null ? null : value.toString()));
		dirty = false;
		Object displayed = (selectedRow < 0) ? null : table.getModel().getValueAt(
				selectedRow, displayColumn);
		try
		{
			isTextUpdating = true;
			field.setText((displayed == null) ? (value == null ? null : value
					.toString()) : displayed.toString());
			// some look & feels (light blue) highlight the current selection,
		    // and set the font color to the background color. when we make the
		    // call to field.selectAll(), this immediately causes the highlight
		    // to utilize unhighlighted font color: non-readable. so by delaying
		    // the selectAll until after the event completes, we avoid this.
		    SwingUtilities.invokeLater(new Runnable(){
		         public void run(){
		        	 field.selectAll();
		         }
		    });
		}
		finally
		{
			isTextUpdating = false;
		}
	}

	/**
	 * True if an item is selected.
	 */
	public boolean isItemSelected()
	{
		return (selectedRow >= 0);
	}

	/**
	 * Get currently selected row
	 * 
	 * @return zero-based selected row
	 */
	public int getSelectedRow()
	{
		// Maps the view row back to the model row.
		return (selectedRow >= 0) ? table.getUnsortedRow(selectedRow) : -1;
	}

	/**
	 * Returns true if strict is not specified or input is valid. Strict input
	 * must be null (deselected) or valid (selected).
	 */
	public boolean isInputValid()
	{
		if (strict && selectedRow < 0)
		{
			String t = field.getText();
			return (t == null || t.length() == 0);
		}
		return true;
	}

	/**
	 * Return the value of the selected table row, or the edit field
	 */
	public Object getValue()
	{
		// With no selection, strict mode gives null and non-strict mode gives the typed text.
		return (selectedRow >= 0) ? table.getModel().getValueAt(selectedRow, valueColumn)
				: (strict ? null : field.getText());
	}

	/**
	 * Forwards focus listener registration to/from the text field component.
	 */
	@Override
	public void addFocusListener(FocusListener l)
	{
		// Can be called during JPanel construction, before field exists; those listeners stay on
		// the panel itself.
		if (field != null)
			field.addFocusListener(l);
		else
			super.addFocusListener(l);
	}

	/**
	 * Removes focus listener registration to/from the text field component.
	 */
	@Override
	public void removeFocusListener(FocusListener l)
	{
		if (field != null)
			field.removeFocusListener(l);
		// Removes from both, since a listener may be on either.
		super.removeFocusListener(l);
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		field.setEditable(editable);
		button.setEnabled(editable);
	}

	public boolean getEditable()
	{
		return editable;
	}

	private String actionCommand;

	public void setActionCommand(String command)
	{
		actionCommand = command;
	}

	public String getActionCommand()
	{
		return actionCommand;
	}

	/**
	 * Programatically cause the action event to be fired.
	 */
	protected void fireActionEvent()
	{
		dirty = false;
		// Stops a listener that triggers another commit from firing a nested event.
		if (!firingActionEvent)
		{
			firingActionEvent = true;
			ActionEvent e = null;
			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListenerList();
			long mostRecentEventTime = EventQueue.getMostRecentEventTime();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2)
			{
				if (listeners[i] == ActionListener.class)
				{
					// Lazily create the event:
					if (e == null)
						e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
								getActionCommand(), mostRecentEventTime, 0);
					((ActionListener) listeners[i + 1]).actionPerformed(e);
				}
			}
			firingActionEvent = false;
		}
	}

	/**
	 * Adds an arbitrary <code>ActionListener</code> to receive action events
	 * from this combo box.
	 * 
	 * @param listener
	 *            the <code>ActionListener</code> to be added
	 */
	public void addActionListener(ActionListener listener)
	{
		listenerList.add(ActionListener.class, listener);
	}

	/**
	 * Removes an <code>ActionListener</code> from this combo box. If the
	 * listener was not previously added, then this method call has no effect.
	 * 
	 * @param listener
	 *            the listener to be removed
	 */
	public void removeActionListener(ActionListener listener)
	{
		listenerList.remove(ActionListener.class, listener);
	}

	/**
	 * Gets the listeners listening to this combo box.
	 * 
	 * @return all of the registered <code>ActionListener</code>s or an empty
	 *         array if no listeners are currently registered
	 */
	public ActionListener[] getActionListeners()
	{
		return listenerList
				.getListeners(ActionListener.class);
	}

	private boolean firingActionEvent;

	public boolean isEditing()
	{
		return window.isVisible() || field.hasFocus();
	}

	public void stopEditing()
	{
		updateField();
	}
}
