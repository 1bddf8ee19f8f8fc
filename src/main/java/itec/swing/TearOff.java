/*
 * Each tab's popup offers to move the tab into a new JFrame or into a split beside this pane. Both
 * move the tab's component into a fresh TearOff from create, and create and createSplit are where
 * a subclass can supply its own kinds. Adding the component elsewhere takes its tab out of this
 * pane. removeTabAt then, on a later event, collapses a pane left empty: its split gives way to
 * the other side, or its torn-off window, known by its name, is disposed. replace swaps components
 * in a split or in an ordinary container.
 */
package itec.swing;

import com.torriza.vei.util.Resources;

import itec.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Tabs whose popup menu lets a tab be torn off into a window of its own or split off beside the
 * other tabs. A tear-off left without tabs gives its place in a split to the other side, or
 * closes the window it was torn into.
 */
public class TearOff extends JTabbedPane
{
	private static final Messages msg = Messages.getMessages(Resources.class);

	/** Name of the windows that tabs are torn into. */
	private static final String TORN = "TearOff.window";

	public TearOff()
	{
		// Both press and release are checked because platforms differ on which of them is the
		// popup trigger.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				popup(e);
			}
		});
	}

	private void popup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			JPopupMenu menu = getMenu(e);
			// A click away from every tab gives an empty menu, which is not shown.
			if (menu.getComponentCount() > 0)
				menu.show(this, e.getX(), e.getY());
		}
	}

	/**
	 * @return a new, empty tear-off of this kind, to hold torn-off tabs
	 */
	public TearOff create()
	{
		return new TearOff();
	}

	/**
	 * @return the split that holds this tear-off and one split off from it
	 */
	public TOSplit createSplit(int orientation, Component first, Component second)
	{
		return new TOSplit(orientation, first, second);
	}

	/**
	 * @return for a click on a tab, the items that tear it off or split it off; otherwise an empty
	 *         menu
	 */
	public JPopupMenu getMenu(MouseEvent e)
	{
		JPopupMenu menu = new JPopupMenu();
		// The tab index is taken when the menu is built and used later by whichever action is
		// chosen.
		final int tab = indexAtLocation(e.getX(), e.getY());
		if (tab >= 0)
		{
			menu.add(new AbstractAction(msg.msg("TearOff.tear_off"))
			{
				public void actionPerformed(ActionEvent a)
				{
					tearOff(tab);
				}
			});
			Action right = new AbstractAction(msg.msg("TearOff.split_right"))
			{
				public void actionPerformed(ActionEvent a)
				{
					split(tab, JSplitPane.HORIZONTAL_SPLIT);
				}
			};
			Action below = new AbstractAction(msg.msg("TearOff.split_below"))
			{
				public void actionPerformed(ActionEvent a)
				{
					split(tab, JSplitPane.VERTICAL_SPLIT);
				}
			};
			// Splitting off the only tab would leave one side empty.
			boolean canSplit = getTabCount() > 1 && getParent() != null;
			// A null parent means the pane is in no container, so there is no place for a split to
			// take.
			right.setEnabled(canSplit);
			below.setEnabled(canSplit);
			menu.add(right);
			menu.add(below);
		}
		return menu;
	}

	/**
	 * @return the component of the first tab with this title, or null
	 */
	public Component getTabComponent(String title)
	{
		int i = indexOfTab(title);
		return i < 0 ? null : getComponentAt(i);
	}

	private void tearOff(int tab)
	{
		String title = getTitleAt(tab);
		JFrame frame = new JFrame(title);
		frame.setName(TORN);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// The new window takes this pane's current size.
		frame.setSize(getSize());
		TearOff torn = create();
		// Adding the component to the new pane takes it out of this one, which removes its tab
		// here and may set off the empty-pane clean-up in removeTabAt.
		torn.addTab(title, getComponentAt(tab));
		frame.getContentPane().add(torn);
		frame.setLocationRelativeTo(this);
		frame.setVisible(true);
	}

	/**
	 * Moves the tab into a new tear-off beside this one. A split that holds this tear-off alone
	 * takes the new one as its other side; otherwise a new split takes this tear-off's place.
	 */
	private void split(int tab, int orientation)
	{
		TearOff other = create();
		other.addTab(getTitleAt(tab), getComponentAt(tab));
		Container parent = getParent();
		JSplitPane split;
		if (parent instanceof JSplitPane && ((JSplitPane) parent).getLeftComponent() == this
				&& ((JSplitPane) parent).getRightComponent() == null)
		{
			split = (JSplitPane) parent;
			split.setOrientation(orientation);
			split.setRightComponent(other);
		}
		else
		{
			split = createSplit(orientation, null, null);
			// replace runs before this pane is added to the split, because adding it takes it out
			// of its old parent, and its place there would be lost.
			replace(this, split);
			split.setLeftComponent(this);
			split.setRightComponent(other);
		}
		// The split's parent is validated first so the split has a size; a proportional divider
		// location set on an unrealized split has no effect.
		split.getParent().validate();
		split.setDividerLocation(0.5);
	}

	/**
	 * A tear-off left empty in a split gives its place to the other side; one left empty as the
	 * whole of a torn-off window closes that window.
	 */
	@Override
	public void removeTabAt(int index)
	{
		super.removeTabAt(index);
		if (getTabCount() == 0)
			// Later, because the tab may be on its way into another container.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// A tab added again in the meantime keeps the pane alive.
					if (getTabCount() > 0)
						return;
					Container parent = getParent();
					Window window = SwingUtilities.getWindowAncestor(TearOff.this);
					if (parent instanceof JSplitPane)
					{
						JSplitPane split = (JSplitPane) parent;
						Component other = split.getLeftComponent() == TearOff.this ? split.getRightComponent()
								: split.getLeftComponent();
						// The split is left alone when its other side is empty or the split has no
						// parent, because then there is nothing to move up or no place to put it.
						if (other != null && split.getParent() != null)
							replace(split, other);
					}
					else if (window != null && TORN.equals(window.getName()))
						window.dispose();
				}
			});
	}

	/**
	 * Puts a component in the place of another, in a split or in a container.
	 */
	private static void replace(Component old, Component replacement)
	{
		// old must have a parent; with none, the else branch throws NullPointerException.
		Container parent = old.getParent();
		if (parent instanceof JSplitPane)
		{
			JSplitPane split = (JSplitPane) parent;
			if (split.getLeftComponent() == old)
				split.setLeftComponent(replacement);
			else
				split.setRightComponent(replacement);
		}
		else
		{
			// Under a BorderLayout the old child's region is reused. Other layouts get null
			// constraints and rely on the index alone.
			Object constraints = parent.getLayout() instanceof BorderLayout
					? ((BorderLayout) parent.getLayout()).getConstraints(old) : null;
			// The index keeps the replacement at the old child's place in the order, which layouts
			// that place children by order depend on.
			int index = Arrays.asList(parent.getComponents()).indexOf(old);
			parent.remove(index);
			parent.add(replacement, constraints, index);
		}
		parent.validate();
		parent.repaint();
	}

	/**
	 * The split that tear-offs are split into.
	 */
	public static class TOSplit extends JSplitPane
	{
		public TOSplit(int orientation, Component first, Component second)
		{
			super(orientation, true, first, second);
			// Extra space is shared equally between the two sides when the split is resized.
			setResizeWeight(0.5);
		}
	}
}
