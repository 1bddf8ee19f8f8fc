package itec.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import itec.swing.print.TablePrintable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Test;

import com.torriza.serviceframework.sessions.SFTableElement;

public class SortedTableTest {
	private JFrame frame;

	@After
	public void close() throws Throwable {
		onEdt(() -> {
			if (frame != null)
				frame.dispose();
		});
	}

	static void onEdt(Runnable r) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	static DefaultTableModel model() {
		return new DefaultTableModel(new Object[][] { { "pump", 3, true }, { "Fan", 1, false }, { "valve", 2, true } },
				new Object[] { "Name", "Id", "On" }) {
			@Override
			public Class<?> getColumnClass(int c) {
				return c == 1 ? Integer.class : c == 2 ? Boolean.class : String.class;
			}
		};
	}

	/**
	 * A named table on the screen, keeping its settings in memory. It is shown in an event of its
	 * own, as the table finds its scroll pane when that becomes visible.
	 */
	private SortedTable shown(DefaultTableModel model, SFTableElement prefs) throws Throwable {
		SortedTable[] t = new SortedTable[1];
		onEdt(() -> t[0] = show(model, prefs));
		return t[0];
	}

	private SortedTable show(DefaultTableModel model, SFTableElement prefs) {
		SortedTable table = new SortedTable();
		table.setBasePreferences(prefs);
		table.setName(SortedTableTest.class, "parts");
		table.setModel(model);
		if (frame == null) {
			frame = new JFrame();
			frame.setSize(400, 200);
		}
		frame.getContentPane().removeAll();
		frame.getContentPane().add(new JScrollPane(table));
		frame.setVisible(true);
		frame.validate();
		return table;
	}

	private static String column(SortedTable t, int column) {
		StringBuilder b = new StringBuilder();
		for (int row = 0; row < t.getRowCount(); row++)
			b.append(t.getValueAt(row, column)).append(' ');
		return b.toString().trim();
	}

	private static void click(JTableHeader header, int column) {
		Rectangle r = header.getHeaderRect(column);
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + r.width / 2, r.height / 2, 1,
				false, MouseEvent.BUTTON1));
	}

	@Test
	public void headerClickSortsAndClickingAgainReverses() throws Throwable {
		SortedTable t = shown(model(), new SFTableElement());
		onEdt(() -> {
			click(t.getTableHeader(), 1);
			assertEquals("Fan valve pump", column(t, 0));
			click(t.getTableHeader(), 1);
			assertEquals("pump valve Fan", column(t, 0));
			click(t.getTableHeader(), 0);
			assertEquals("Fan pump valve", column(t, 0));
			assertEquals(0, t.getBasePreferences().node(t.getName()).getInt("sort.col", -1));
		});
	}

	@Test
	public void changedValuesAreSortedAgain() throws Throwable {
		DefaultTableModel m = model();
		SortedTable t = shown(m, new SFTableElement());
		onEdt(() -> {
			t.setDelaySorting(0);
			t.getSortedTableModel().sortByColumn(1);
			m.setValueAt(0, 2, 1);
			assertEquals("valve Fan pump", column(t, 0));
			m.addRow(new Object[] { "aux", -1, false });
			assertEquals("aux valve Fan pump", column(t, 0));
		});
	}

	@Test
	public void hiddenColumnStaysHiddenUntilShown() throws Throwable {
		SFTableElement prefs = new SFTableElement();
		SortedTable t = shown(model(), prefs);
		onEdt(() -> {
			t.hideColumn(0);
			assertEquals("Id", t.getColumnName(0));
		});
		SortedTable again = shown(model(), prefs);
		onEdt(() -> {
			assertEquals(2, again.getColumnCount());
			again.unhideColumn(0);
			assertEquals("Name", again.getColumnName(0));
		});
		assertEquals(3, shown(model(), prefs).getColumnCount());
	}

	@Test
	public void findSortsMatchesToTopUntilCleared() throws Throwable {
		SFTableElement prefs = new SFTableElement();
		SortedTable t = shown(model(), prefs);
		onEdt(() -> {
			t.getSortedTableModel().sortByColumn(0);
			t.setFilter(new TableModelStringFilter("v 2"));
			assertEquals(1, t.getSortedTableModel().getMatchingCount());
			assertEquals("valve Fan pump", column(t, 0));
		});
		assertEquals("words typed in the find dialog are not kept", 0,
				shown(model(), prefs).getSortedTableModel().getMatchingCount());
		onEdt(() -> {
			t.setFilter(null);
			assertEquals(0, t.getSortedTableModel().getMatchingCount());
			assertEquals("Fan pump valve", column(t, 0));
			TableModelInteractiveStringFilter words = new TableModelInteractiveStringFilter();
			words.setPattern("fan");
			t.getSortedTableModel().setFilter(words);
			t.toPrefs();
		});
		assertEquals("words asked for by the find action are kept", 1,
				shown(model(), prefs).getSortedTableModel().getMatchingCount());
	}

	@Test
	public void tablePrintsOnOnePage() {
		BooleanRenderer.Print on = new BooleanRenderer.Print(true);
		on.setWidth(20);
		TablePrintable p = new TablePrintable(model(), new int[] { 0, 1, 2 }, new TablePrintable.Renderer[] {
				new TablePrintable.TextRenderer(80), new TablePrintable.TextRenderer(30, true), on });
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		PageFormat format = new PageFormat();
		assertEquals(Printable.PAGE_EXISTS, p.print(g, format, 0));
		assertTrue(p.isLastPagePrintedLastPageOfObject());
		assertEquals(Printable.NO_SUCH_PAGE, p.print(page.createGraphics(), format, 1));
		int dark = 0;
		for (int y = 72; y < 72 + p.getPrintedHeightOfLastPrintedPage(); y++)
			for (int x = 72; x < 72 + p.getTableWidth(); x++)
				if ((page.getRGB(x, y) & 0xff) < 128)
					dark++;
		assertTrue("nothing printed", dark > 100);
	}

	/** A tip of two lines is taller than one of a single line, also with no maximum size set. */
	@Test
	public void aToolTipShowsEachLine() throws Throwable {
		onEdt(() -> {
			MultiLineToolTip one = new MultiLineToolTip();
			one.setTipText("pump");
			MultiLineToolTip two = new MultiLineToolTip();
			two.setTipText("pump\nvalve");
			assertTrue(two.getPreferredSize().height > one.getPreferredSize().height);
		});
	}
}
