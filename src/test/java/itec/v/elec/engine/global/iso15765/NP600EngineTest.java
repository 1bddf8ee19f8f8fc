/*
 * Plays a KWP2000 module on an in-memory bus and drives NP600 and P1090 engines against it through
 * their features. startModule builds the module for a given tool address; its answers read keyOn
 * and record whether the security unlock succeeded, both shared with the test thread. Each test
 * starts a module before its engine uses the bus, and the @After method stops the last module
 * started.
 */
package itec.v.elec.engine.global.iso15765;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.gordon.password.PasswordGenerator;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.denim.DataAccess;
import itec.util.ProgressListener;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.feature.RelativeCompressionTestFeature;
import itec.v.elec.engine.global.PlayedKWPModule;
import itec.v.elec.engine.nav.ITorrizaEngine;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The NP600 engine's relative compression test and the key monitors of the NP600 and P1090
 * engines, against the module played on an in-memory bus.
 */
public class NP600EngineTest {

	/**
	 * Never cancels and ignores progress, so the feature runs to its end.
	 */
	private static final ProgressListener PL = new ProgressListener() {
		public void setRange(double min, double max) {
		}

		public void setProgress(String taskName, double progress) {
		}

		public boolean isCanceled() {
			return false;
		}
	};

	private final PacketBus bus = PacketBus.newInstance();
	private PlayedKWPModule module;
	/**
	 * Volatile because the module's thread reads keyOn and writes unlocked, while the test thread
	 * writes keyOn and reads unlocked.
	 */
	private volatile boolean keyOn = true;
	private volatile boolean unlocked;

	private static EngineType type(String name) {
		// Set on every lookup so the data access is in memory whichever test runs first.
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		return EngineType.find(DataAccess.getInstance().getEntityManager(), name);
	}

	/**
	 * The module: serial number NP6001; its EOL mode unlocked with the password made from it;
	 * the routine's answer, the same to every request the test sends, done with cylinders 1 to 4
	 * at 90, 70, 80 and 85 (bytes 7, 10, 8, 9), and byte 1 0 while the key is on.
	 */
	private void startModule(int tool) {
		// The expected key is computed once from the serial NP6001 and the tool's serial, so
		// unlocked turns true only when the engine sends these same bytes.
		final byte[] password = PasswordGenerator.generateTPPassword("NP6001".getBytes(StandardCharsets.US_ASCII),
				ITorrizaEngine.TOOL_SN, null, new byte[] { 0x27, 0x02, 0, 0 }, null);
		module = new PlayedKWPModule(bus, tool) {
			@Override
			protected byte[] answer(byte[] r) {
				switch (at(r, 0)) {
				// A request whose data is empty gets the routine's answer. Byte 1 follows keyOn,
				// and bytes 7 to 10 hold 90, 80, 85 and 70, which the test expects back as
				// cylinders 1 to 4 at 90, 70, 80 and 85.
				case -1:
					return new byte[] { 0x71, (byte) (keyOn ? 0 : 1), 0, 0, 2, 0, 7, 90, 80, 85, 70 };
				case 0x1A:
					// Positive response to ReadEcuIdentification (0x1A plus 0x40): one byte
					// follows it, then the ASCII serial NP6001.
					return new byte[] { 0x5A, (byte) 0x8C, 'N', 'P', '6', '0', '0', '1' };
				case 0x10:
					// Echoes the requested session with the positive code 0x50.
					return new byte[] { 0x50, r[1] };
				case 0x27:
					// Sub-function 1 gets a fixed seed; any other request is taken as the key, and
					// everything from byte 2 onward must equal the password, or a 0x7F negative
					// response is sent.
					if (r[1] == 1) {
						return new byte[] { 0x67, 0x01, 0x12, 0x34, 0x56, 0x78 };
					}
					unlocked = Arrays.equals(password, Arrays.copyOfRange(r, 2, r.length));
					return unlocked ? new byte[] { 0x67, 0x02 } : new byte[] { 0x7F, 0x27, 0x35 };
				default:
					return null;
				}
			}
		};
	}

	@After
	public void stopModule() {
		module.stop();
	}

	@Test(timeout = 20000)
	public void relativeCompressionTestGivesTheFourCylinders() throws Exception {
		startModule(0xF1);
		NP600Engine engine = new NP600Engine(type("NP600E3"));
		engine.setBus(bus);
		try {
			List<SGlobal> cylinders = engine.getFeature(RelativeCompressionTestFeature.class).execute(PL).get(15,
					TimeUnit.SECONDS);
			assertTrue(unlocked);
			assertEquals(4, cylinders.size());
			Object[] values = new Object[4];
			for (int i = 0; i < 4; i++) {
				values[i] = cylinders.get(i).getValue();
				assertEquals("Cylinder " + (i + 1), cylinders.get(i).getName());
			}
			// The order of the list is the cylinder order, not the order of the bytes in the
			// answer.
			assertArrayEquals(new Object[] { 90, 70, 80, 85 }, values);
			assertEquals("RPM", cylinders.get(0).getValueInfo().getDisplayUnit().format());
		} finally {
			// Detaches the engine even when the feature times out or an assertion fails.
			engine.setBus(null);
		}
	}

	@Test(timeout = 20000)
	public void keyMonitorsFollowTheModulesAnswers() {
		startModule(0xF1);
		NP600Engine np600 = new NP600Engine(type("NP600E5"));
		np600.setBus(bus);
		KeyCycleMonitorFeature monitor = np600.getFeature(KeyCycleMonitorFeature.class);
		assertTrue(monitor.isKeyOn());
		// The next isKeyOn has to ask the module again: only byte 1 of the answer changes.
		keyOn = false;
		assertFalse(monitor.isKeyOn());
		np600.setBus(null);
		// Stopped before a second module, answering tool 0xFA, is started on the same bus, so only
		// one module answers at a time.
		module.stop();

		startModule(0xFA);
		P1090Engine p1090 = new P1090Engine(type("P1090V52"));
		p1090.setBus(bus);
		monitor = p1090.getFeature(KeyCycleMonitorFeature.class);
		assertTrue(monitor.isKeyOn());
		module.stop();
		// Once stopped, the module sends nothing, and the monitor then has to report the key as
		// off.
		assertFalse("a silent module has its key off", monitor.isKeyOn());
		p1090.setBus(null);
	}
}
