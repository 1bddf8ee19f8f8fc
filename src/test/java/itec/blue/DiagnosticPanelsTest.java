package itec.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import itec.denim.DataAccess;
import itec.permissions.SignInDialog;
import itec.swing.UpdatingParameterTextField;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.DPFFeature;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.global.kw2k.P800Engine;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.P800Module;
import standin.SiteServer;

/**
 * The diagnostic panels, opened from Blue's View menu and used as a user would, with the J1939
 * simulator on Blue's bus (the P800 pump test against the P800 module stand-in).
 */
public class DiagnosticPanelsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer server;
	private static Blue blue;

	@BeforeClass
	public static void startBlue() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("java.util.prefs.userRoot", tmp.newFolder("prefs").getPath());
		File site = tmp.newFolder("site");
		Files.writeString(new File(site, "users.properties").toPath(), "user.tech=tech\nuser.tech.roles=Engineering\nrole.Engineering=ENGINE:100\n");
		server = SiteServer.start(site, 0);
		System.setProperty("ServiceFramework.defaulturl", "http://127.0.0.1:" + server.getAddress().getPort() + "/blue/");
		System.setProperty("store", tmp.newFolder("store").getPath());
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		BlueConsumerManager.instance();
		SwingUtilities.invokeAndWait(() -> new Blue());
		SignInDialog.answer("tech", "tech");
		blue = Blue.getInstance();
		await(() -> blue.isShowing());
		new J1939SimEngine().getFeature(SimulatedEngineFeature.class).run(blue.getBusClone());
	}

	@AfterClass
	public static void stopSite() {
		if (server != null) server.stop(0);
	}

	/** Refresh shows the simulator's DM20; Save writes the report, whose cells read back. */
	@Test(timeout = 60000)
	public void dm20ShowsTheRatiosAndSavesTheReport() throws Exception {
		connectSimulator();
		DM20Panel panel = open("DM20 Monitor Performance", DM20Panel.class);
		click(panel, "Refresh");
		await(() -> label(panel, "12,345") != null);
		JTable table = find(panel, JTable.class, t -> true);
		await(() -> table.getRowCount() == 17);
		assertEquals("Catalyst Bank 1 System Monitor", table.getValueAt(0, 0));

		File report = save(panel, "IUMPR_");
		String sorted = new String(Files.readAllBytes(SLKReader.sortSLKFile(report).toPath()), StandardCharsets.UTF_8);
		SLKReader reader = new SLKReader(CharBuffer.wrap(sorted));
		int header = 0;
		for (String line : sorted.split("\n"))
			if (line.endsWith(";K\"Numerator\"")) header = new SLKCell(line, null).row;
		assertEquals("Catalyst Bank 1 System Monitor", reader.getCell(2, header + 1).value);
		assertEquals("NOx Adsorber Monitor", reader.getCell(2, header + 17).value);
		assertTrue(reader.getCell(5, header + 17).value instanceof Double);
	}

	/** The records come as tabs of their pre, event and post data; Save writes the report. */
	@Test(timeout = 60000)
	public void edrShowsTheRecordsAndSavesTheReport() throws Exception {
		connectSimulator();
		EDRPanel panel = open("Event Data Recorder", EDRPanel.class);
		JTabbedPane records = find(panel, JTabbedPane.class, t -> true);
		await(() -> records.getTabCount() == 2 && "Last Stop Record 2".equals(records.getTitleAt(1)));
		JTabbedPane first = (JTabbedPane) records.getComponentAt(0);
		assertEquals("Pre Event Data, Event Data, Post Event Data", first.getTitleAt(0) + ", " + first.getTitleAt(1) + ", " + first.getTitleAt(2));

		String report = new String(Files.readAllBytes(save(panel, "EDR_").toPath()), StandardCharsets.UTF_8);
		assertTrue(report.contains("K\"Hard Brake Threshold\""));
		assertTrue(report.contains("K\"Last Stop Record 2\""));
		assertTrue(report.contains("K\"Graphable Post Event Data (seconds)\""));
	}

	/**
	 * A test with the duty cycle set runs until the simulator ends it; a running test stops from
	 * the engine-running panel; without an engine the tests are unavailable.
	 */
	@Test(timeout = 60000)
	public void actuatorTestsRunAndEnd() throws Exception {
		connectSimulator();
		Bus cable = blue.getBusClone();
		ActuatorTstPanel panel = open("Actuator Tests", ActuatorTstPanel.class);
		JSlider dutyCycle = find(panel, JSlider.class, s -> s.getMaximum() == 95);
		await(() -> find(panel, JComboBox.class, c -> true).getItemCount() == 5);
		SwingUtilities.invokeAndWait(() -> dutyCycle.setValue(40));
		click(panel, "Start Test");
		Packet command = cable.wait(p -> p.getId() == 0xE300, 5000);
		assertArrayEquals(new byte[] { 1, 40, 0 }, Arrays.copyOf(command.getData(), 3));
		await(() -> !button(panel, "Start Test").isEnabled());
		await(() -> button(panel, "Start Test").isEnabled());

		KOERActuatorTstPanel running = open("Actuator Tests, Engine Running", KOERActuatorTstPanel.class);
		await(() -> button(running, "Start Test").isEnabled());
		click(running, "Start Test");
		await(() -> !button(running, "Start Test").isEnabled());
		click(running, "Stop Test");
		await(() -> button(running, "Start Test").isEnabled());

		SwingUtilities.invokeAndWait(() -> blue.setEngineToNewEngine(null));
		await(() -> label(panel, "Actuator tests are not available (no engine detected).") != null
				&& !button(panel, "Start Test").isEnabled());
	}

	/**
	 * The button comes on only for a 15-character serial or an 8-character date; the user gives
	 * the customer password and both are programmed, then read back from the module. Closed, the
	 * panel lets go of them.
	 */
	@Test(timeout = 90000)
	public void dpfSerialAndDateAreProgrammed() throws Exception {
		DPFFeature dpf = connectSimulator().getFeature(DPFFeature.class);
		DPFPanel panel = open("DPF Service", DPFPanel.class);
		UpdatingParameterTextField serial = find(panel, UpdatingParameterTextField.class, f -> f.getGlobal() == dpf.getSerialParameter());
		UpdatingParameterTextField date = find(panel, UpdatingParameterTextField.class, f -> f.getGlobal() == dpf.getDateParameter());
		await(() -> serial.getText().length() == 15 && date.getText().length() == 8);
		type(serial, "DPF0000000001");
		assertFalse(button(panel, "DPF Serviced").isEnabled());
		type(serial, "DPF000000000123");
		assertTrue(button(panel, "DPF Serviced").isEnabled());
		type(date, "20240115");
		click(panel, "DPF Serviced");

		JOptionPane password = awaitShown(JOptionPane.class, o -> find(o, JPasswordField.class, f -> true) != null);
		SwingUtilities.invokeAndWait(() -> find(password, JPasswordField.class, f -> true).setText("00000000"));
		click(password, "OK");
		click(awaitShown(JOptionPane.class, o -> String.valueOf(o.getMessage()).contains("were programmed")), "OK");
		await(() -> !dpf.getSerialParameter().isDirty() && !dpf.getDateParameter().isDirty());
		assertEquals("DPF000000000123", dpf.getSerialParameter().getFreshValue());
		assertEquals("20240115", dpf.getDateParameter().getFreshValue());
		await(() -> serial.isEditable() && !button(panel, "DPF Serviced").isEnabled());

		// closed, the panel's fields no longer follow the parameters
		SwingUtilities.invokeAndWait(() -> panel.getParent().remove(panel));
		dpf.getSerialParameter().setValue("DPF000000000999");
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("DPF000000000123", serial.getText());
	}

	/**
	 * The pump test's results are plotted over the setpoints and tabled; Set Range on the chart
	 * changes its pressure axis.
	 */
	@Test(timeout = 60000)
	public void highPressurePumpTestIsPlottedAndTabled() throws Exception {
		P800Module module = new P800Module(blue.getBusClone());
		try {
			P800Engine engine = new P800Engine(EngineType.find(DataAccess.getInstance().getEntityManager(), "P800V32"));
			SwingUtilities.invokeAndWait(() -> blue.setEngineToNewEngine(engine));
			P800HPPTstPanel panel = open("High Pressure Pump Test", P800HPPTstPanel.class);
			await(() -> button(panel, "Start Test").isEnabled());
			click(panel, "Start Test");
			JTable table = find(panel, JTable.class, t -> true);
			await(() -> table.getRowCount() == 11 && button(panel, "Start Test").isEnabled());
			ChartPanel chart = find(panel, ChartPanel.class, c -> true);
			XYPlot plot = chart.getChart().getXYPlot();
			assertEquals("11 measured segments and the setpoints", 12, plot.getDataset().getSeriesCount());

			for (Component item : chart.getPopupMenu().getComponents())
				if (item instanceof JMenuItem && "Set Range".equals(((JMenuItem) item).getText()))
					SwingUtilities.invokeLater(() -> ((JMenuItem) item).doClick());
			SetRangeDialog range = awaitShown(SetRangeDialog.class, d -> true);
			JTextField min = find(range, JTextField.class, f -> "200.00".equals(f.getText()));
			JTextField max = find(range, JTextField.class, f -> "1900.00".equals(f.getText()));
			SwingUtilities.invokeAndWait(() -> {
				edit(min, "300");
				edit(max, "1800");
			});
			click(range, "OK");
			await(() -> plot.getRangeAxis().getLowerBound() == 300 && plot.getRangeAxis().getUpperBound() == 1800);
		} finally {
			module.stop();
		}
	}

	/** The Tasks menu loads the session of the engine-running tests. */
	@Test(timeout = 30000)
	public void tasksMenuOpensTheTestPanels() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JMenu tasks = find(blue.getJMenuBar(), JMenu.class, m -> "Tasks".equals(m.getText()));
			find(tasks.getPopupMenu(), JMenuItem.class, i -> "Key On Engine Running Tests".equals(i.getText())).doClick();
			JTabbedPane tabs = blue.findPanel(BlueTearOff.class);
			assertEquals(3, tabs.getTabCount());
			assertTrue(tabs.getComponentAt(0) instanceof KOERActuatorTstPanel && tabs.getComponentAt(2) instanceof P800HPPTstPanel);
		});
		assertTrue(blue.isSessionAlreadyLoaded("koer_tests"));
	}

	/** Connects a new simulated engine, as the user does from the Engine menu. */
	private static J1939SimEngine connectSimulator() throws Exception {
		J1939SimEngine engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SwingUtilities.invokeAndWait(() -> blue.setEngineToNewEngine(engine));
		return engine;
	}

	/** Opens the panel from the View menu. */
	private static <T extends Component> T open(String title, Class<T> type) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Component item : blue.getViewMenu().getMenuComponents())
				if (item instanceof JMenuItem && title.equals(((JMenuItem) item).getText())) ((JMenuItem) item).doClick();
		});
		T[] newest = (T[]) new Component[1];
		SwingUtilities.invokeAndWait(() -> {
			for (T p : blue.findPanels(type))
				newest[0] = p;
		});
		return newest[0];
	}

	/** Clicks Save, takes the file the message names and closes the message. */
	private static File save(Container panel, String prefix) throws Exception {
		click(panel, "Save");
		JOptionPane message = awaitShown(JOptionPane.class, o -> String.valueOf(o.getMessage()).startsWith("Saved to "));
		File report = new File(String.valueOf(message.getMessage()).replace("Saved to ", ""));
		click(message, "OK");
		assertTrue(report.getName(), report.getName().startsWith(prefix) && report.getName().endsWith(".slk"));
		assertTrue(report.getParentFile().equals(new File(SSignalRecorder.getSnapshotsPath())));
		return report;
	}

	/** Replaces the field's text as typing does, moving the caret. */
	private static void type(JTextField field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field.selectAll();
			field.replaceSelection(text);
		});
	}

	/** Types the text into the field and leaves it. */
	private static void edit(JTextField field, String text) {
		field.setText(text);
		for (FocusListener l : field.getFocusListeners())
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
	}

	private static void assertArrayEquals(byte[] expected, byte[] actual) {
		assertEquals(Arrays.toString(expected), Arrays.toString(actual));
	}

	private static void click(Container c, String text) {
		AbstractButton b = button(c, text);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	private static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static JLabel label(Container c, String text) {
		return find(c, JLabel.class, l -> text.equals(l.getText()));
	}

	private static <T extends Component> T shown(Class<T> type, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(w, type, c -> c.isShowing() && test.test(c)) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static <T extends Component> T awaitShown(Class<T> type, Predicate<T> test) {
		await(() -> shown(type, test) != null);
		return shown(type, test);
	}

	private static <T> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T f = find(k, type, test);
				if (f != null) return f;
			}
		return null;
	}

	/** Waits up to 30 s. */
	private static void await(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 600; i++) {
				if (condition.call()) return;
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}
}
