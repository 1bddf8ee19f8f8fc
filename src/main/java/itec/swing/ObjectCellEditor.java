/*
 * Editing runs in two steps that share state. getTableCellEditorComponent finds the String
 * constructor of the column's class and keeps it in a field. stopCellEditing then feeds the typed
 * text to that constructor and keeps the result for getCellEditorValue, so one instance serves one
 * edit at a time.
 */
package itec.swing;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Constructor;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * Edits a cell as text and turns the text back into the column's class through that class's
 * String constructor. Text that the constructor refuses keeps the editor open with a red border.
 */
public class ObjectCellEditor extends DefaultCellEditor
{
	private Constructor<?> constructor;

	private Object value;

	public ObjectCellEditor()
	{
		super(new JTextField());
	}

	/**
	 * @return null, so the cell is not edited, when the column's class has no String constructor
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The previous result is cleared and any red border from a refused value is reset, so each
		// edit starts fresh.
		this.value = null;
		((JComponent) getComponent()).setBorder(new LineBorder(Color.black));
		Class<?> type = table.getColumnClass(column);
		// Object columns are edited as plain text, because Object has no constructor that takes a
		// String.
		if (type == Object.class)
			type = String.class;
		try
		{
			constructor = type.getConstructor(String.class);
		}
		catch (Exception e)
		{
			return null;
		}
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	/**
	 * Empty text gives null for any class but String.
	 */
	@Override
	public boolean stopCellEditing()
	{
		String text = (String) super.getCellEditorValue();
		try
		{
			// For example, in an Integer column "12" gives Integer 12 and "" gives null. "x" makes
			// the constructor throw, so the border turns red and the editor stays open.
			value = text.length() == 0 && constructor.getDeclaringClass() != String.class ? null
					: constructor.newInstance(text);
		}
		catch (Exception e)
		{
			((JComponent) getComponent()).setBorder(new LineBorder(Color.red));
			return false;
		}
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue()
	{
		// The converted object, not the text. It is null before a successful stop and after empty
		// text in a non-String column.
		return value;
	}
}
