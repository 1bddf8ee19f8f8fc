/*
 * Edits a global's value inside a JTable cell, using one of three reused Swing components chosen
 * by the kind of validator in the global's value info. getTableCellEditorComponent loads the
 * current raw value into the chosen component and records it in editor, valueInfo and value.
 * stopCellEditing reads that same component back, converts it through toRaw and the validator, and
 * replaces value only on success; getCellEditorValue then hands value to the table. Passwords
 * never get an inline editor: the dialog opens at once and editing is cancelled on the next
 * event-loop turn. These fields are shared, so one editing session must end before the next
 * begins.
 */
package itec.v;

import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Edits the value of a global in a table: a check box for booleans, a choice for lists, text for
 * the rest. The value it hands back is raw. Text its validator refuses is not accepted: the field
 * turns red and its tip tells the values allowed. A password opens the password dialog instead.
 */
public class GlobalEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final JTextField textField = new JTextField();
	private final JComboBox<String> comboBox = new JComboBox<String>();
	private final JCheckBox checkBox = new JCheckBox();
	private final PasswordRenderer passwordRenderer = new PasswordRenderer();
	private final JButton passwordButton = new JButton();
	private Component editor;
	private IValueInfo valueInfo;
	private Object value;

	public GlobalEditor() {
		// Enter in the text field tries to commit at once, as a click on the check box does below;
		// a refused value keeps the editor open.
		textField.addActionListener(e -> stopCellEditing());
		comboBox.addActionListener(e -> {
			// Loading the box with removeAllItems and setSelectedItem also fires actions, so a
			// commit happens only while the box is the active editor and its popup is showing.
			if (editor == comboBox && comboBox.isPopupVisible()) {
				stopCellEditing();
			}
		});
		checkBox.setHorizontalAlignment(JCheckBox.CENTER);
		checkBox.addActionListener(e -> stopCellEditing());
	}

	/** Text starts editing on a double click; check boxes and passwords on one click. */
	@Override
	public boolean isCellEditable(EventObject e) {
		// Keyboard and programmatic starts, and double clicks, always begin editing; only a single
		// click goes on to inspect the cell.
		if (!(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2) {
			return true;
		}
		JTable table = (JTable) e.getSource();
		MouseEvent me = (MouseEvent) e;
		// The event carries no row or column, so the cell under the mouse is looked up; for a cell
		// that is not a global vi stays null and a single click does not edit.
		Object cell = table.getValueAt(table.rowAtPoint(me.getPoint()), table.columnAtPoint(me.getPoint()));
		IValueInfo vi = cell instanceof IGlobal ? ((IGlobal) cell).getValueInfo() : null;
		IValidator<?, ?> v = vi == null ? null : vi.getValidator();
		return v instanceof PasswordValidator || v instanceof BooleanValidator;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object cell, boolean isSelected, int row, int column) {
		IGlobal global = (IGlobal) cell;
		valueInfo = global.getValueInfo();
		value = global.getValue();
		IValidator<?, ?> validator = valueInfo.getValidator();
		if (validator instanceof PasswordValidator) {
			// a button of its own: the renderer's would open the dialog a second time when clicked
			JButton set = (JButton) passwordRenderer.getTableCellRendererComponent(table, cell, true, true, row, column);
			passwordButton.setText(set.getText());
			// The dialog opens while the editor is still being built, so the returned button only
			// shows the renderer's text behind it.
			passwordRenderer.displayInDialog(passwordRenderer.getTorrizaParameter(), table);
			// Cancelling on a later turn lets the table finish installing the button first;
			// cancelling leaves the cell's value as it was.
			SwingUtilities.invokeLater(this::cancelCellEditing);
			return passwordButton;
		}
		// The boolean type is tested before the list check; a raw value that does not convert to a
		// Boolean shows as unchecked.
		if (validator.getType() == IValidator.Type.BOOLEAN) {
			checkBox.setSelected(Boolean.TRUE.equals(valueInfo.rawToBoolean(value)));
			editor = checkBox;
		} else if (validator instanceof ListValidator) {
			comboBox.removeAllItems();
			// Only fixed choices become items; range sub-validators add none.
			for (Validator<?, ?> choice : ((ListValidator) validator).getValidators()) {
				if (choice instanceof ValueValidator) {
					comboBox.addItem(((ValueValidator) choice).getText());
				}
			}
			// The box becomes editable when some sub-validator is not a fixed choice, so a number
			// in a range can be typed; two choices and one range give 2 < 3, so it is editable.
			comboBox.setEditable(comboBox.getItemCount() < ((ListValidator) validator).getValidators().size());
			// The current value is selected by its display text, which ListValidator gives as a
			// choice's text or as a plain number.
			comboBox.setSelectedItem(valueInfo.rawToDisplayString(value));
			editor = comboBox;
		} else {
			textField.setText(valueInfo.rawToDisplayString(value));
			// The same field is reused, so the black border clears any red border left by an
			// earlier refused edit.
			textField.setBorder(BorderFactory.createLineBorder(Color.black));
			textField.setToolTipText(valueInfo.appendValidationString(new StringBuffer()).toString());
			editor = textField;
		}
		return editor;
	}

	/** Takes the edit when the validator accepts it; otherwise marks the field and keeps editing. */
	@Override
	public boolean stopCellEditing() {
		// Only the component stored in editor is read, so a stale value in another component is
		// ignored.
		Object raw = editor == checkBox ? toRaw(checkBox.isSelected())
				: editor == comboBox ? toRaw(String.valueOf(comboBox.getSelectedItem()))
				: toRaw(textField.getText());
		// Returning false keeps the table in editing mode and leaves value unchanged.
		if (raw == null) {
			textField.setBorder(BorderFactory.createLineBorder(Color.red));
			return false;
		}
		value = raw;
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	/** @return the raw value of the display value, or null when the validator refuses it. */
	@SuppressWarnings("unchecked")
	private Object toRaw(Object display) {
		Validator<Object, Object> v = (Validator<Object, Object>) valueInfo.getValidator();
		try {
			if (display instanceof String) {
				// The text is trimmed and parsed to the validator's display type: for a
				// RangeValidator " 12.5 " becomes the Double 12.5. Text for string display types
				// is passed on as it was typed.
				String s = ((String) display).trim();
				Class<?> type = v.getDisplayType();
				display = type == Double.class ? Double.valueOf(s) : type == Long.class ? Long.valueOf(s)
						: type == Boolean.class ? Boolean.valueOf(s) : display;
			}
			// A number that fails to parse is refused in the same way as a value the validator
			// rejects.
			return v.isValidDisplayValue(display) ? v.displayToRaw(display) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
