/*
 * Saves a window layout with a Session and loads it back into new components. The first block run
 * on the event thread builds a split whose left side is a tear-off tab pane holding a TablePanel,
 * changes the table's sort and columns, and stores the session to memory. The second block loads
 * those bytes, rebuilds the layout in the same frame, and checks the session's name and property,
 * the tab title and the table settings. TablePanel supplies the element through which its table's
 * settings are saved and restored.
 */
package com.torriza.serviceframework.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import itec.blue.session.Session;
import itec.blue.session.TableElement;
import itec.blue.session.TablePanelElement;
import itec.swing.SortedTable;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Test;

import com.torriza.serviceframework.BlueSplit;
import com.torriza.serviceframework.BlueTearOff;

public class SessionTest {
	/** A panel with one table, saved with its table settings. */
	public static class TablePanel extends JPanel implements Element.Provider<TablePanel> {
		public static class TablePanelElementImpl extends TablePanelElement<TablePanel> {
			public TablePanelElementImpl() {
			}

			public TablePanelElementImpl(TablePanel panel) {
				super(panel);
			}

			/**
			 * Points the element at the panel's table, whose settings are the ones that are saved
			 * and restored.
			 */
			@Override
			protected SortedTable getTable(TablePanel panel) {
				return panel.table;
			}
		}

		final SortedTable table = new SortedTable();

		public TablePanel() {
			super(new BorderLayout());
			table.setBasePreferences(new TableElement());
			table.setName(TablePanel.class, "Parts");
			table.setModel(new DefaultTableModel(new Object[][] { { "pump", 3, "a" }, { "fan", 1, "b" } },
					new Object[] { "Name", "Id", "Note" }));
			add(new JScrollPane(table));
		}

		public Element<TablePanel> getElement() {
			return new TablePanelElementImpl(this);
		}
	}

	private final JFrame frame = new JFrame();

	@After
	public void close() {
		frame.dispose();
	}

	/**
	 * Rethrows the cause, so an assertion that fails inside the block fails the test with its own
	 * error rather than an InvocationTargetException.
	 */
	private static void onEdt(Runnable r) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Test
	public void sessionComesBackWithItsTabsAndTableSettings() throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TablePanel panel = new TablePanel();
		onEdt(() -> {
			BlueTearOff tabs = new BlueTearOff();
			BlueSplit split = new BlueSplit();
			split.setLeftComponent(tabs);
			tabs.addTab("My parts", panel);
			frame.add(split);
			frame.setSize(500, 300);
			frame.setVisible(true);
			frame.validate();
			// Sorting column 1 twice leaves it descending, which the check after loading expects.
			panel.table.getSortedTableModel().sortByColumn(1);
			panel.table.getSortedTableModel().sortByColumn(1);
			// Hides the Note column, so the restored table shows 2 of its 3 columns.
			panel.table.hideColumn(2);
			Session session = new Session();
			session.setName("Parts view");
			session.setProperty("width", 500);
			session.parse(split);
			session.store(out);
		});
		onEdt(() -> {
			Session session = new Session();
			session.load(new ByteArrayInputStream(out.toByteArray()));
			assertEquals("Parts view", session.getName());
			assertEquals(500, (int) session.getProperty("width", 0));
			// allocate builds the components; layout then applies the saved state once they are in
			// the frame and validated.
			Container main = session.getElement().allocate();
			frame.getContentPane().removeAll();
			frame.add(main);
			frame.validate();
			session.getElement().layout(main);
			BlueTearOff tabs = (BlueTearOff) ((BlueSplit) main).getLeftComponent();
			assertEquals("My parts", tabs.getTitleAt(0));
			SortedTable table = ((TablePanel) tabs.getComponentAt(0)).table;
			assertTrue(table.getSortedTableModel().isColumnDescending(1));
			// With the Ids 3 and 1 sorted descending, the pump row (Id 3) comes first.
			assertEquals("pump", table.getValueAt(0, 0));
			assertEquals(2, table.getColumnCount());
		});
	}
}
