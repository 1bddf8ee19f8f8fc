/*
 * makeCompactGrid calls place twice, once across the columns and once down the rows. Each call
 * sets one axis of every cell's constraints and returns the far edge, which becomes the parent's
 * east or south edge.
 */
package itec.swing;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid placement for containers that use a SpringLayout.
 */
public class SpringUtilities
{
	private SpringUtilities()
	{
	}

	/**
	 * Places the first rows * cols children of the parent, row by row, in a grid where each column
	 * is as wide as its widest child and each row as tall as its tallest one, and sizes the parent
	 * to fit.
	 * 
	 * @param parent a container whose layout is a SpringLayout
	 * @param initialX space before the first column
	 * @param initialY space above the first row
	 * @param xPad space after each column
	 * @param yPad space after each row
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad,
			int yPad)
	{
		// The cast throws ClassCastException for any other layout, and a parent with fewer than
		// rows * cols children makes getComponent throw.
		SpringLayout layout = (SpringLayout) parent.getLayout();
		SpringLayout.Constraints whole = layout.getConstraints(parent);
		whole.setConstraint(SpringLayout.EAST, place(layout, parent, rows, cols, true, initialX, xPad));
		whole.setConstraint(SpringLayout.SOUTH, place(layout, parent, rows, cols, false, initialY, yPad));
	}

	/**
	 * Places the columns side by side, or the rows one below the other, each as wide (or tall) as
	 * its largest child.
	 * 
	 * @return the edge after the last column or row and its padding
	 */
	private static Spring place(SpringLayout layout, Container parent, int rows, int cols, boolean columns,
			int initial, int pad)
	{
		// Lines run along the axis being placed and cells across it, so when placing columns each
		// line is a column of rows cells.
		int lines = columns ? cols : rows;
		int cells = columns ? rows : cols;
		Spring edge = Spring.constant(initial);
		for (int line = 0; line < lines; line++)
		{
			Spring size = Spring.constant(0);
			for (int cell = 0; cell < cells; cell++)
			{
				// Children are counted row by row: in a 3-column grid, row 2, column 1 is child 2
				// * 3 + 1 = 7.
				SpringLayout.Constraints c = constraints(layout, parent, columns ? cell * cols + line : line * cols + cell);
				// Spring.max follows the children's own springs instead of fixing a number, so the
				// size tracks them when they change.
				size = Spring.max(size, columns ? c.getWidth() : c.getHeight());
			}
			// A second pass is needed because every cell in the line must get the final maximum,
			// which is known only after all cells were seen.
			for (int cell = 0; cell < cells; cell++)
			{
				SpringLayout.Constraints c = constraints(layout, parent, columns ? cell * cols + line : line * cols + cell);
				if (columns)
				{
					c.setX(edge);
					c.setWidth(size);
				}
				else
				{
					c.setY(edge);
					c.setHeight(size);
				}
			}
			// For example, with initial 5, pad 3 and columns 40 and 60 wide, the columns start at
			// x 5 and 48, and the edge returned is 111.
			edge = Spring.sum(edge, Spring.sum(size, Spring.constant(pad)));
		}
		return edge;
	}

	private static SpringLayout.Constraints constraints(SpringLayout layout, Container parent, int index)
	{
		Component c = parent.getComponent(index);
		return layout.getConstraints(c);
	}
}
