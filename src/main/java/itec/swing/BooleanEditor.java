/*
 * Edits Boolean cells through DefaultCellEditor's check-box support, centred like
 * BooleanRenderer's box.
 */
package itec.swing;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;

/**
 * Edits a Boolean cell with a centred check box.
 */
public class BooleanEditor extends DefaultCellEditor
{
	public BooleanEditor()
	{
		super(new JCheckBox());
		((JCheckBox) getComponent()).setHorizontalAlignment(JCheckBox.CENTER);
	}
}
