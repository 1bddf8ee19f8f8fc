/*
 * Draws an 8-pixel arrow. paintIcon picks three corners for the direction inside a 7-by-7 box and
 * shifts them to x and y. It fills the triangle in the shadow colour and draws one edge in the
 * highlight colour. Both colours come from the UIManager, falling back to grey and white when the
 * look and feel gives none.
 */
package itec.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A small bevelled triangle pointing up, down or right.
 */
public class BevelArrowIcon implements Icon
{
	public static final int UP = 0;

	public static final int DOWN = 1;

	public static final int RIGHT = 2;

	private static final int SIZE = 8;

	private final int direction;

	/**
	 * @param direction UP, DOWN or RIGHT
	 */
	public BevelArrowIcon(int direction)
	{
		this.direction = direction;
	}

	public int getIconWidth()
	{
		return SIZE;
	}

	public int getIconHeight()
	{
		return SIZE;
	}

	/**
	 * The triangle is filled with the shadow colour; its lit edge is drawn in the highlight colour.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// Corners run from 0 to 7, the last pixel inside the 8-pixel icon.
		int s = SIZE - 1;
		int[] xs;
		int[] ys;
		switch (direction)
		{
		case UP:
			// The apex is at the top centre (3, 0), and the lit edge runs from it to the bottom
			// right.
			xs = new int[] { s / 2, s, 0 };
			ys = new int[] { 0, s, s };
			break;
		case DOWN:
			// The apex is at the bottom centre (3, 7), and the lit edge runs to it from the top
			// right.
			xs = new int[] { s, s / 2, 0 };
			ys = new int[] { 0, s, 0 };
			break;
		// Any value other than UP or DOWN draws the right-pointing arrow, lit from the bottom left
		// to the tip at (7, 3).
		default:
			xs = new int[] { 0, s, 0 };
			ys = new int[] { s, s / 2, 0 };
		}
		for (int i = 0; i < 3; i++)
		{
			xs[i] += x;
			ys[i] += y;
		}
		g.setColor(color("controlShadow", Color.gray));
		g.fillPolygon(xs, ys, 3);
		g.setColor(color("controlLtHighlight", Color.white));
		g.drawLine(xs[0], ys[0], xs[1], ys[1]);
	}

	private static Color color(String key, Color def)
	{
		Color c = UIManager.getColor(key);
		return c == null ? def : c;
	}
}
