/*
 * Drives WacListPanel through its buttons against a local HTTP site. setUp writes three requests
 * into a temporary store, points the shared WacProcessor.instance at the site and shows the panel.
 * It then sorts by column 4 twice, so that row 0 is the third request, and selects that row. The
 * buttons are taken in the order Screens.find returns them: 0 views the selected request's report,
 * 1 deletes it after a confirmation, and 2 sends all requests. Results are polled with waitFor,
 * because they can appear after the click has returned.
 */
package com.torriza.vei.blue.wac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torriza.vei.blue.ui.WacDialog;
import com.torriza.vei.blue.ui.WacListPanel;

import itec.blue.Screens;
import itec.swing.SortedTable;
import itec.swing.SortedTableModel;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SiteServer;

/** The WAC panel lists the stored requests, shows the report of one, deletes one and sends them. */
public class WacListPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File store;
	File site;
	HttpServer server;
	JFrame frame;
	SortedTable table;
	List<JButton> buttons;

	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		store = new File(tmp.getRoot(), "wac");
		site = tmp.newFolder("site");
		// Port 0 lets the server pick a free port, which is read back for the processor's URL.
		server = SiteServer.start(site, 0);
		WacProcessor.instance = new WacProcessor(store, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/blue/"));
		WacProcessorTest.store(store, "1001", 1, "ann");
		WacProcessorTest.store(store, "1002", 2, "bob");
		WacProcessorTest.store(store, "1003", 3, "cy");
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.add(new WacListPanel());
			frame.pack();
			frame.setVisible(true);
		});
		table = Screens.find(frame, SortedTable.class).get(0);
		buttons = Screens.find(frame, JButton.class);
		buttons.removeIf(b -> b.getAction() == null); // the scroll bars' arrows
		// The rows can appear after the frame is shown, so the test polls until all three are
		// there.
		waitFor(() -> table.getRowCount() == 3);
		// By user, last first: the rows no longer stand in the order of the requests.
		SwingUtilities.invokeAndWait(() -> {
			((SortedTableModel) table.getModel()).sortByColumn(4);
			((SortedTableModel) table.getModel()).sortByColumn(4);
			// Row 0 is now request 1003, whose login sorts last.
			table.setRowSelectionInterval(0, 0);
		});
	}

	@After
	public void tearDown() {
		// setUp may stop at the headless assumption before the server starts, which leaves it
		// null.
		if (server != null)
			server.stop(0);
		// Disposes the frame and any dialog a test left open.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void viewShowsTheReportOfTheSelectedRequest() throws Exception {
		assertEquals("cy", table.getValueAt(0, 4));
		// Clicks View; the report dialog that opens is found by polling.
		SwingUtilities.invokeAndWait(() -> buttons.get(0).doClick());
		Window dialog = waitForWindow(WacDialog.class);
		String report = Screens.find(dialog, JEditorPane.class).get(0).getText();
		// Each value comes from request 1003's file: its id, its VIN, the dealer account and
		// location joined by a hyphen, the engine serial number, the tool id, the old and new
		// calibrations, and the key stroke type.
		for (String s : new String[] { "1003", "1TRZ000000000003", "D100-North", "ESN-3", "TOOL-7", "CAL-100", "CAL-203", "KEY_ON" })
			assertTrue(s, report.contains(s));
		assertEquals("Print", Screens.find(dialog, JButton.class).get(0).getText());
	}

	@Test
	public void deleteRemovesTheSelectedRequest() throws Exception {
		// invokeLater is needed because the click opens a modal confirmation, which keeps the call
		// on the event thread from returning until it is answered; invokeAndWait here would wait
		// forever.
		SwingUtilities.invokeLater(() -> buttons.get(1).doClick());
		final JOptionPane question = Screens.find(waitForWindow(JDialog.class), JOptionPane.class).get(0);
		// Setting the option pane's value answers Yes and closes the confirmation.
		SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
		waitFor(() -> table.getRowCount() == 2);
		// Only the selected request, 1003, has left the store.
		assertEquals(Arrays.asList("1001.xml", "1002.xml"), sorted(store.list()));
	}

	@Test
	public void processSendsTheRequestsInTheBackground() throws Exception {
		SwingUtilities.invokeAndWait(() -> buttons.get(2).doClick());
		waitFor(() -> table.getRowCount() == 0);
		assertArrayEquals(new String[0], store.list());
		// All three files reached the site's wac folder, and the store is empty.
		assertEquals(Arrays.asList("1001.xml", "1002.xml", "1003.xml"), sorted(new File(site, "wac").list()));
	}

	private static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms intervals, about 5 s, then asserts the condition once
		// more so that a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private Window waitForWindow(Class<?> type) throws InterruptedException {
		List<Window> found = new ArrayList<Window>();
		waitFor(() -> {
			// Windows are collected across polls, but only the first one found is returned; the
			// frame itself never counts.
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w != frame && w.isShowing())
					found.add(w);
			return !found.isEmpty();
		});
		return found.get(0);
	}
}
