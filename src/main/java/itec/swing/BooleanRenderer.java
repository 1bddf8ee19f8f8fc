/*
 * One check box serves every cell: getTableCellRendererComponent sets colours, tick and border for
 * the cell and returns itself. Print draws the same value on paper as a box with a tick.
 */
package itec.swing;

import itec.swing.print.TablePrintable;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Boolean cell as a centred check box, ticked for TRUE.
 */
public class BooleanRenderer extends JCheckBox implements TableCellRenderer
{
	/**
	 * One pixel of empty space on each side when the cell lacks focus.
	 */
	private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	public BooleanRenderer()
	{
		setHorizontalAlignment(CENTER);
		setBorderPainted(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// Only Boolean.TRUE ticks; null or any other value shows an empty box.
		setSelected(Boolean.TRUE.equals(value));
		setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : noFocusBorder);
		return this;
	}

	/**
	 * Prints a Boolean as a small box, ticked for TRUE, at the left or right of the cell.
	 */
	public static class Print extends TablePrintable.AbstractRenderer
	{
		/** Side of the box in pt. */
		private static final int BOX = 7;

		private final boolean rightAligned;

		public Print(boolean rightAligned)
		{
			super(0, BOX);
			this.rightAligned = rightAligned;
		}

		public void print(Graphics g, Object value)
		{
			// Right alignment puts the box flush with the right edge, so width 40 gives x 33.
			int x = rightAligned ? width - BOX : 0;
			g.drawRect(x, 0, BOX - 1, BOX - 1);
			if (Boolean.TRUE.equals(value))
			{
				// The tick runs from (x+1, 3) down to (x+2, 5), then up to (x+5, 1), inside the
				// outline that spans x to x+6.
				g.drawLine(x + 1, BOX / 2, x + BOX / 2 - 1, BOX - 2);
				g.drawLine(x + BOX / 2 - 1, BOX - 2, x + BOX - 2, 1);
			}
		}
	}
}
