/*
 * Tab container that extends the framework's tear-off and adds entries to its right-click menu.
 * create and createSplit return this class and BlueSplit, so new tear-offs and splits keep this
 * type. getMenu starts from the superclass menu. On a tab it adds close and rename entries for
 * that tab. Off the tabs it copies the main window's View menu entries as actions that open the
 * chosen panel in this tear-off.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;

import itec.swing.ITECOptionPane;
import itec.swing.TearOff;
import itec.util.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class BlueTearOff extends com.torriza.serviceframework.BlueTearOff
{

	private static final Messages messages = Messages.getMessages(Resources.class);

	public static class TearOffElement extends com.torriza.serviceframework.BlueTearOff.TearOffElement
	{

		public TearOffElement()
		{
		}

		public TearOffElement(BlueTearOff blueTearOff)
		{
			super(blueTearOff);
		}

	}

	public BlueTearOff()
	{
		super();
	}

	@Override
	public TearOff create()
	{
		return new BlueTearOff();
	}

	@Override
	public TearOff.TOSplit createSplit(int orientation, Component first, Component second)
	{
		return new BlueSplit(orientation, first, second);
	}

	@Override
	public JPopupMenu getMenu(MouseEvent e)
	{
		JPopupMenu popupMenu = super.getMenu(e);

		// tabForCoordinate gives -1 off the tabs; the index is fixed when the menu is built and
		// used by both actions.
		final int tabIndex = getUI().tabForCoordinate(this, e.getX(), e.getY());
		if (tabIndex >= 0)
		{
			JMenuItem closeItem = new JMenuItem(messages.msg("Global.close"));
			closeItem.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					remove(tabIndex);
				}
			});
			popupMenu.add(closeItem);

			JMenuItem renameItem = new JMenuItem(messages.msg("BlueTearOff.rename"));
			renameItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String title = ITECOptionPane.showInputDialog(BlueTearOff.this, messages.msg("BlueTearOff.new_name"),
							messages.msg("BlueTearOff.rename"), JOptionPane.INFORMATION_MESSAGE);
					// Null means the dialog was cancelled, which leaves the title unchanged.
					if (title != null)
						setTitleAt(tabIndex, title);
				}

			});
			popupMenu.add(renameItem);

		}
		else
		{
			popupMenu.addSeparator();

			// Starts true because a separator was just added; since getItem returns null for
			// separators, runs of them collapse and no two separators are added in a row.
			boolean justAddedSeparator = true;

			Blue blue = Blue.getInstance();
			JMenu viewMenu = blue.getViewMenu();
			for (int itemIndex = 0; itemIndex < viewMenu.getItemCount(); itemIndex++)
			{
				JMenuItem menuItem = viewMenu.getItem(itemIndex);
				if (menuItem == null)
				{
					if (!justAddedSeparator)
					{
						popupMenu.addSeparator();
						justAddedSeparator = true;
					}
				}
				else
				{
					JMenuItem newMenuItem = null;
					AbstractAction vmiaa = null;
					// Checkbox items are copied only while unchecked, and plain view items always;
					// any other item is left out.
					if ((menuItem instanceof Blue.ViewMenuCheckBoxMenuItem)
							&& !((Blue.ViewMenuCheckBoxMenuItem) menuItem).getModel().isSelected())
					{
						newMenuItem = new JMenuItem();
						Blue.ViewMenuCheckBoxMenuItem vmcbmi = (Blue.ViewMenuCheckBoxMenuItem) menuItem;
						vmiaa = new PanelOpenAction(vmcbmi.getPanelTitle(), vmcbmi.getCompClass(), this);
					}
					else if (menuItem instanceof Blue.ViewMenuMenuItem)
					{
						newMenuItem = new JMenuItem();
						Blue.ViewMenuMenuItem vmmi = (Blue.ViewMenuMenuItem) menuItem;
						vmiaa = new PanelOpenAction(vmmi.getPanelTitle(), vmmi.getCompClass(), this);
					}
					if (newMenuItem != null)
					{
						newMenuItem.setText(menuItem.getText());
						// setAction also takes the item's text from the action's name, the panel
						// title.
						newMenuItem.setAction(vmiaa);
						popupMenu.add(newMenuItem);
						justAddedSeparator = false;
					}
				}
			}

		}

		return popupMenu;
	}

	/**
	 * Named after the panel title; when fired, it asks the main window to add a panel of that
	 * class with that title to the tear-off that built the menu.
	 */
	private static class PanelOpenAction extends AbstractAction
	{
		private String panelTitle;
		private Class<? extends Component> componentClass;
		private BlueTearOff tearOff;

		public void actionPerformed(ActionEvent e)
		{
			Blue.getInstance().addPanel(panelTitle, componentClass, tearOff);
		}

		public PanelOpenAction(String panelTitle, Class<? extends Component> compClass, BlueTearOff blueTearOff)
		{
			super(panelTitle);
			this.panelTitle = panelTitle;
			this.componentClass = compClass;
			this.tearOff = blueTearOff;
		}
	}

}
