/*
 * Turns a click on an action cell into a single deferred call. The editor returns a button
 * labelled with the value, and a task queued on the event thread first ends the edit, then runs
 * the Runnable.
 */
package itec.blue;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Presses the button of a cell that holds an action (a Runnable): the action runs once the
 * editing has stopped, so it may change the table. A cell without an action does nothing.
 */
public class JTableButtonEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final JButton button = new JButton();
	private Object value;

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		button.setText(value == null ? "" : value.toString());
		// The action is captured now in a final local, because the value field is overwritten by
		// the next edit, possibly before the queued task runs.
		final Runnable action = value instanceof Runnable ? (Runnable) value : null;
		SwingUtilities.invokeLater(() -> {
			stopCellEditing();
			if (action != null) {
				action.run();
			}
		});
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		// Returns the cell's object unchanged, so ending the edit writes back the same value.
		return value;
	}
}
