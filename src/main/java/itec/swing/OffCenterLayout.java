/*
 * A layout manager that needs no per-child constraints. Both sizing and placement walk the visible
 * children in container order, summing their heights and taking the widest width.
 */
package itec.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children at their preferred sizes, each centred across the container, with
 * the stack placed a third of the way down the free height rather than in the middle.
 */
public class OffCenterLayout implements LayoutManager
{
	/**
	 * Children are read from the container at layout time, so nothing is recorded here.
	 */
	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Insets in = parent.getInsets();
		Dimension d = new Dimension(0, 0);
		for (Component c : parent.getComponents())
			if (c.isVisible())
			{
				Dimension p = c.getPreferredSize();
				d.width = Math.max(d.width, p.width);
				d.height += p.height;
			}
		d.width += in.left + in.right;
		d.height += in.top + in.bottom;
		return d;
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		// Children are never shrunk, so the minimum size is the preferred size.
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent)
	{
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right;
		int free = parent.getHeight() - preferredLayoutSize(parent).height;
		// For example, a container 300 tall with a preferred height of 150 leaves 150 free, so the
		// stack starts 50 below the top inset. A container that is too small gets 0, and the stack
		// runs past the bottom.
		int y = in.top + Math.max(0, free / 3);
		for (Component c : parent.getComponents())
			if (c.isVisible())
			{
				Dimension p = c.getPreferredSize();
				// A child wider than the container starts at the left inset, not to its left.
				c.setBounds(in.left + Math.max(0, (width - p.width) / 2), y, p.width, p.height);
				y += p.height;
			}
	}
}
