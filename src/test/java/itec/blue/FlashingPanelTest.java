/*
 * Drives Blue's flashing panel through its dialogs, as a user would, against engines whose flasher
 * runs in memory. startBlue writes a temporary site with a user and upgrade rules, registers
 * TestEngine for the i334 and j1939SIM types so every engine Blue creates of them is one, starts
 * Blue with a J1939 simulator on its bus, and takes the battery signal from that simulator. Each
 * test connects or selects an engine, clicks through the panel, then reads what the last
 * TestEngine recorded: bytes flashed, whether the progress bar was full, whether the recovery file
 * was encrypted and what state was written back. The store's calibrations and recovery folders are
 * checked directly.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.sim.SimFlasher;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.permissions.SignInDialog;
import itec.util.ProgressListener;
import itec.util.mem.MemoryChunk;
import itec.util.mem.MemoryReader;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.UpgradeRules;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;
import itec.v.elec.engine.nav.j1939.specific.J1939SimFlashFeature;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SiteServer;

/**
 * The flashing panel, opened from Blue's View menu, flashing simulated engines as a user would:
 * a manual flash and the recovery of an interrupted one. The J1939 simulator answers on Blue's
 * bus; the test engines flash through the simulated engine's flash feature.
 */
public class FlashingPanelTest {
	/**
	 * A new temporary folder for the run holds the site, the store and the calibration files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Contents written to cal.s19 and cal.hex; the tests expect 16 and 32 flashed bytes from them.
	 */
	private static final String S19 = "S1131000101112131415161718191A1B1C1D1E1F64\nS9030000FC\n";
	private static final String HEX = ":10200000404142434445464748494A4B4C4D4E4F58\n:10201000505152535455565758595A5B5C5D5E5F48\n:00000001FF\n";

	private static HttpServer server;
	private static Blue blue;
	private static SGlobal battery;
	/**
	 * The flashing panel last opened; volatile because it is set on the event thread and read from
	 * the test thread and from the flasher.
	 */
	private static volatile FlashingPanel panel;

	/**
	 * A simulated engine standing for the engine type it is made for (i334 stands for a real type,
	 * as the panel's engine selection leaves out the simulated ones, and lends the battery signal
	 * its reference data lacks), whose flash takes no time and whose key turns as soon as the
	 * key-cycle dialog asks.
	 */
	public static class TestEngine extends J1939SimEngine {
		/**
		 * Set by every constructor, so it is the engine made most recently, including those Blue
		 * makes itself from the engine selection or on reconnect.
		 */
		static volatile TestEngine last;
		private final EngineType type;
		/**
		 * Starts on; each key-cycle check flips it.
		 */
		private boolean keyOn = true;
		volatile boolean cableDrops;
		/**
		 * Stays -1 until a flash completes.
		 */
		volatile int flashedBytes = -1;
		volatile boolean progressFull, recoveryEncrypted;
		volatile List<SimFlasher.SimParameter> written;
		/**
		 * One flasher per engine, shared by every flash feature getFeature returns, so what it
		 * records stays on this engine.
		 */
		final SimFlasher flasher = new SimFlasher(null, null) {
			// No waiting, so a flash takes no time.
			@Override
			protected void sleep(int ms) {
			}

			@Override
			public void program(ProgressListener pl, MemoryReader memoryReader) {
				// Checked as programming starts, when the panel's recovery file must already
				// exist: exactly one file not starting with the serialization header counts as
				// encrypted.
				File[] recovery = recoveryFiles();
				recoveryEncrypted = recovery.length == 1 && !startsWithSerializationHeader(recovery[0]);
				// Thrown after the recovery check, so an interrupted flash leaves its recovery
				// file behind.
				if (cableDrops) throw new IllegalStateException("The cable came off");
				// Counts the bytes of every chunk before the real program runs.
				int bytes = 0;
				for (MemoryChunk chunk : memoryReader)
					bytes += chunk.getSize();
				super.program(pl, memoryReader);
				JProgressBar bar = find(panel, JProgressBar.class);
				// The panel's first progress bar must be at a non-zero maximum once programming
				// returns.
				progressFull = bar.getMaximum() > 0 && bar.getValue() == bar.getMaximum();
				// Set last: tests wait for flashedBytes >= 0, so by then progressFull and
				// recoveryEncrypted are already recorded.
				flashedBytes = bytes;
			}

			@Override
			public void writeState(ProgressListener pl, List<SimParameter> parameters) {
				// Keeps the state written back; stays null for a flash that writes none, as for
				// the blank module.
				written = parameters;
				super.writeState(pl, parameters);
			}
		};

		public TestEngine(EngineType type) {
			super(type);
			this.type = type;
			last = this;
		}

		/**
		 * Reports the type the engine was made for, so an engine made for i334 is taken as that
		 * type.
		 */
		@Override
		public EngineType getDataEngine() {
			return type;
		}

		@Override
		public <T extends EngineFeature> T getFeature(Class<T> field) {
			// Each key-cycle check waits for the KeyCycleDialog to show, then flips the key:
			// starting on, the first check answers off and the second on.
			if (field == KeyCycleMonitorFeature.class) {
				return field.cast((KeyCycleMonitorFeature) () -> {
					awaitShown(KeyCycleDialog.class);
					return keyOn = !keyOn;
				});
			}
			// A new flash feature on each call, but always over this engine's flasher and the
			// battery signal from the plain simulator.
			if (field == EngineFlashFeature.class) {
				return field.cast(new J1939SimFlashFeature(this) {
					@Override
					protected SimFlasher getFlasher() {
						return flasher;
					}

					@Override
					public SGlobal getBatteryVoltageGlobal() {
						return battery;
					}
				});
			}
			// Other features come from the simulator.
			return super.getFeature(field);
		}
	}

	/** Blue signed in against the stand-in site, with the simulator on its bus. */
	@BeforeClass
	public static void startBlue() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File site = tmp.newFolder("site");
		Files.writeString(new File(site, "users.properties").toPath(), "user.tech=tech\nuser.tech.roles=Engineering\nrole.Engineering=ENGINE:100\n");
		// The rules map one software id to SIMCAL2, whose file holds the HEX content, so the
		// update flashes 32 bytes, as the hand flash of HEX does.
		File rules = new File(site, "blue/upgrade/unlicensed");
		rules.mkdirs();
		Files.writeString(new File(rules, "upgrade.properties").toPath(), "upgrade.466HM2U8=SIMCAL2\ncalibrations=SIMCAL2\n");
		Files.writeString(new File(rules, "SIMCAL2").toPath(), HEX);
		server = SiteServer.start(site, 0);
		System.setProperty("ServiceFramework.defaulturl", "http://127.0.0.1:" + server.getAddress().getPort() + "/blue/");
		System.setProperty("store", tmp.newFolder("store").getPath());
		// Set before Blue is created, like the store and the site URL.
		System.setProperty("denim.memory", "true");
		// From here Blue makes a TestEngine for either type, whether the test or the panel asks
		// for it.
		Engines.registerImplementation(Engines.i334, TestEngine.class);
		Engines.registerImplementation(Engines.j1939SIM, TestEngine.class);
		BlueConsumerManager.instance();
		SwingUtilities.invokeAndWait(() -> new Blue());
		SignInDialog.answer("tech", "tech");
		blue = Blue.getInstance();
		await(() -> blue.isShowing());
		// A plain J1939SimEngine, not a TestEngine, lends the signal with id 158 and runs as the
		// simulator on a clone of Blue's bus.
		J1939SimEngine simulated = new J1939SimEngine();
		battery = simulated.getSSignalById(158);
		simulated.getFeature(SimulatedEngineFeature.class).run(blue.getBusClone());
	}

	@AfterClass
	public static void stopSite() {
		if (server != null) server.stop(0);
	}

	/**
	 * With no engine connected the user picks the engine type and its module, then the
	 * calibration file, which goes encrypted into the calibration cache, and the blank module is
	 * flashed. With the engine connected, its state is read and kept in an encrypted recovery file
	 * while the module is flashed, then written back, and the file is removed.
	 */
	@Test(timeout = 90000)
	public void flashesByHand() throws Exception {
		// Starts with no engine, so Flash asks for the engine type first.
		SwingUtilities.invokeAndWait(() -> blue.setEngineToNewEngine(null));
		openPanel();
		File s19 = calibrationFile("cal.s19", S19);
		click(panel, "Flash");
		EngineSelectionDialog engines = awaitShown(EngineSelectionDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// Picks i334 and presses the dialog's default button.
			find(engines, JList.class).setSelectedValue(Engines.i334, false);
			engines.getRootPane().getDefaultButton().doClick();
		});
		pickModule(ModuleType.DCU);
		choose(s19);
		File[] cached = new File[1];
		// Polls until a cache file reads back as the S19 content; the one-slot array carries it
		// out of the lambda.
		await(() -> (cached[0] = cached(S19)) != null);
		// Read raw, the cached file does not hold the plain record text, showing it is stored
		// encrypted.
		assertFalse(new String(Files.readAllBytes(cached[0].toPath())).contains("S1"));
		// The blank engine, made by Blue from the selection, took all 16 bytes, had an encrypted
		// recovery file and got no state written back.
		TestEngine blank = awaitFlashedAndReconnect(Engines.i334);
		assertEquals(16, blank.flashedBytes);
		assertTrue(blank.recoveryEncrypted && blank.progressFull);
		assertNull(blank.written);

		// After reconnecting, the last engine is the one Blue made on reconnect; its state is read
		// now to compare after the next flash.
		TestEngine engine = TestEngine.last;
		List<SimFlasher.SimParameter> state = engine.flasher.readState(new Progress());
		click(panel, "Flash");
		pickModule(ModuleType.S4I60);
		choose(calibrationFile("cal.hex", HEX));
		awaitFlashedAndReconnect(Engines.i334);
		// 32 bytes from the HEX file; the state written back equals the one read before, and the
		// recovery file is gone.
		assertEquals(32, engine.flashedBytes);
		assertTrue(engine.recoveryEncrypted && engine.progressFull);
		assertEquals(state, engine.written);
		assertEquals(0, recoveryFiles().length);
	}

	/**
	 * A flash interrupted after the state was saved leaves its recovery file; on the engine
	 * connected again, Recover flashes the calibration and writes the saved state back.
	 */
	@Test(timeout = 90000)
	public void recoversAnInterruptedFlash() throws Exception {
		// The state is kept to compare after recovery; cableDrops makes the flash throw once the
		// recovery file exists.
		TestEngine first = connect(Engines.j1939SIM);
		List<SimFlasher.SimParameter> state = first.flasher.readState(new Progress());
		first.cableDrops = true;
		openPanel();
		click(panel, "Flash");
		// The calibration text is 11 characters, the count later checked for the recovery flash.
		choose(calibrationFile("cal.bin", "calibration"));
		JOptionPane error = awaitShown(JOptionPane.class);
		// The error message ends with the text of the exception program throws.
		assertTrue(String.valueOf(error.getMessage()), String.valueOf(error.getMessage()).endsWith("The cable came off"));
		click(error, "OK");
		// The failed flash leaves the engine disconnected and one recovery file.
		await(() -> blue.getEngine() == null);
		assertEquals(1, recoveryFiles().length);

		TestEngine second = connect(Engines.j1939SIM);
		// The new engine's state differs from the saved one, so the match after Recover can only
		// come from the written-back state.
		assertNotEquals(dump(state), dump(second.flasher.readState(new Progress())));
		await(() -> button(panel, "Recover").isEnabled());
		click(panel, "Recover");
		awaitFlashedAndReconnect(Engines.j1939SIM);
		assertEquals(11, second.flashedBytes);
		assertEquals(dump(state), dump(second.flasher.readState(new Progress())));
		assertEquals(0, recoveryFiles().length);
	}

	/**
	 * With the upgrade rules on, the panel offers the site's newer calibration for the simulator's
	 * software and flashes it; for the engine connected again it reads the software and offers it
	 * again.
	 */
	@Test(timeout = 90000)
	public void updatesByTheUpgradeRules() throws Exception {
		connect(Engines.j1939SIM);
		openPanel();
		// The panel's first check box turns the upgrade rules on; clicking it again in finally
		// turns them off for later tests.
		JCheckBox rules = find(panel, JCheckBox.class);
		SwingUtilities.invokeAndWait(rules::doClick);
		try {
			// The status names SIMCAL2 as new software for S4I61 and the update button comes on.
			await(() -> statusText().contains("S4I61 new software: SIMCAL2") && button(panel, "Update Calibration").isEnabled());
			click(panel, "Update Calibration");
			// The update flashes the site's SIMCAL2, 32 bytes.
			await(() -> TestEngine.last.flashedBytes >= 0 && blue.getEngine() == null);
			assertEquals(32, TestEngine.last.flashedBytes);
			// The engine connected again is read again and offered the same update.
			connect(Engines.j1939SIM);
			await(() -> statusText().contains("S4I61 new software: SIMCAL2") && button(panel, "Update Calibration").isEnabled());
		} finally {
			SwingUtilities.invokeAndWait(rules::doClick);
		}
	}

	/** @return the panel's status text, read on the event thread, where the panel writes it */
	private static String statusText() throws Exception {
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = find(panel, JTextPane.class).getText());
		return text[0];
	}

	private static void openPanel() throws Exception {
		// On the event thread, so the panel field is set before the wait: clicks the Flashing item
		// and keeps the last FlashingPanel findPanels returns.
		SwingUtilities.invokeAndWait(() -> {
			for (Component item : blue.getViewMenu().getMenuComponents())
				if (item instanceof JMenuItem && "Flashing".equals(((JMenuItem) item).getText())) ((JMenuItem) item).doClick();
			FlashingPanel newest = null;
			for (FlashingPanel p : blue.findPanels(FlashingPanel.class))
				newest = p;
			panel = newest;
		});
		// The panel is ready when Flash is on.
		await(() -> button(panel, "Flash").isEnabled());
	}

	/** Connects a new engine of the type, as the user does from the Engine menu. */
	private static TestEngine connect(Engines type) throws Exception {
		// A TestEngine of the type's data engine, connected as a user would.
		TestEngine engine = new TestEngine((EngineType) type.getDataEngine());
		SwingUtilities.invokeAndWait(() -> blue.setEngineToNewEngine(engine));
		return engine;
	}

	/**
	 * Waits for the flash to end with the engine disconnected, connects the engine again, which the
	 * panel waits for, and waits for the panel to be ready.
	 */
	private static TestEngine awaitFlashedAndReconnect(Engines type) throws Exception {
		// A finished flash has flashedBytes set and leaves Blue without an engine.
		await(() -> TestEngine.last.flashedBytes >= 0 && blue.getEngine() == null);
		TestEngine flashed = TestEngine.last;
		// After half a second with no engine, Flash must still be off, showing the panel waits for
		// the engine.
		Thread.sleep(500);
		assertFalse("the panel waits for the engine", button(panel, "Flash").isEnabled());
		// Reconnecting makes a new TestEngine.last, so the flashed engine was taken first.
		connect(type);
		await(() -> button(panel, "Flash").isEnabled());
		return flashed;
	}

	private static void pickModule(ModuleType module) throws Exception {
		// The module prompt is the first option pane shown; its combo box takes the module.
		JOptionPane modules = awaitShown(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> find(modules, JComboBox.class).setSelectedItem(module));
		click(modules, "OK");
	}

	private static void choose(File file) throws Exception {
		// Approves the selected file as a user's confirmation would.
		JFileChooser chooser = awaitShown(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/**
	 * Compares parameter lists by their ids and data bytes.
	 */
	private static String dump(List<SimFlasher.SimParameter> parameters) {
		StringBuilder s = new StringBuilder();
		for (SimFlasher.SimParameter p : parameters)
			s.append(p.getId()).append(Arrays.toString(p.getData()));
		return s.toString();
	}

	private static File calibrationFile(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** @return the file of the calibration cache that holds the content, or null */
	private static File cached(String content) throws Exception {
		// With no calibrations folder yet, listFiles gives null, handled as empty.
		File[] files = new File(System.getProperty("store"), "calibrations").listFiles();
		for (File file : files == null ? new File[0] : files)
			try (InputStream in = UpgradeRules.getStreamForCal(file.getName().replace(".zenc", ""))) {
				if (content.equals(new String(in.readAllBytes()))) return file;
			} catch (java.io.UncheckedIOException stillBeingWritten) {
				// the panel has not finished writing it yet
			}
		return null;
	}

	/**
	 * The recovery folder in Blue's store; a missing folder counts as empty.
	 */
	private static File[] recoveryFiles() {
		File[] files = new File(blue.getStore(), "recovery").listFiles();
		return files == null ? new File[0] : files;
	}

	/**
	 * Compares the first two bytes with the header the method is named for; a file that cannot be
	 * read counts as having it, so it is never taken as encrypted.
	 */
	private static boolean startsWithSerializationHeader(File file) {
		try {
			byte[] b = Files.readAllBytes(file.toPath());
			return b.length > 1 && (b[0] & 0xFF) == 0xAC && (b[1] & 0xFF) == 0xED;
		} catch (Exception e) {
			return true;
		}
	}

	private static void click(Container c, String text) {
		AbstractButton b = button(c, text);
		// invokeLater returns at once, so a click that opens a modal dialog does not hold up the
		// test thread.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	private static AbstractButton button(Container c, String text) {
		// Searches the children only, depth-first, for the first button with the text; null if
		// none.
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
			AbstractButton b = k instanceof Container ? button((Container) k, text) : null;
			if (b != null) return b;
		}
		return null;
	}

	/** Waits up to 20 s for a window showing a component of the type. */
	private static <T extends Component> T awaitShown(Class<T> type) {
		// Only a component that is itself showing, in a showing window, counts; the array carries
		// it out of the lambda.
		T[] found = (T[]) new Component[1];
		await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (found[0] = find(w, type)) != null && found[0].isShowing()) return true;
			return false;
		});
		return found[0];
	}

	/**
	 * Depth-first, the component before its children; the first of the type, or null.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T f = find(k, type);
				if (f != null) return f;
			}
		return null;
	}

	private static void await(Callable<Boolean> condition) {
		// Polls every 50 ms for 400 rounds, up to 20 s; any exception from the condition fails the
		// test at once.
		try {
			for (int i = 0; i < 400; i++) {
				if (condition.call()) return;
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * A listener that ignores progress and never cancels, for reading the flasher's state
	 * directly.
	 */
	private static class Progress implements ProgressListener {
		public void setRange(double min, double max) {
		}

		public void setProgress(String msg, double progress) {
		}

		public boolean isCanceled() {
			return false;
		}
	}
}
