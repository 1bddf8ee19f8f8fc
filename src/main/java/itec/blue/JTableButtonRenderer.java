/*
 * Draws one shared button, labelled with the constructor's fixed text, for every cell holding a
 * Runnable. Every other cell is drawn by a DefaultTableCellRenderer.
 */
package itec.blue;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a button in cells that hold an action (a Runnable) and an empty cell where there is none.
 * {@link JTableButtonEditor} runs the action when the button is pressed.
 */
public class JTableButtonRenderer implements TableCellRenderer {

	private final JButton button;
	private final DefaultTableCellRenderer empty = new DefaultTableCellRenderer();

	public JTableButtonRenderer(String text) {
		button = new JButton(text);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (value instanceof Runnable) {
			return button;
		}
		// The value is passed as null so no text appears, while selection and focus colouring
		// still apply.
		return empty.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
	}
}
