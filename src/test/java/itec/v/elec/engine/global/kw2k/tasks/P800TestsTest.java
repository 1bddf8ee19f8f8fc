/*
 * Runs P800 engine features against modules on an in-memory bus: HighPressurePumpTestFeature
 * against P800Module, and CylinderCutoutTestFeature against a PlayedKWPModule whose replies the
 * test builds. The @Before method connects a new P800Engine from the P800V32 definition; the
 * @After method detaches it and stops any played module. Each feature is an STask: after execute
 * returns, getResult, getResultGlobals and isActive describe the run.
 */
package itec.v.elec.engine.global.kw2k.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.torriza.vei.vehicle.elec.SGlobal;

import itec.denim.DataAccess;
import itec.util.adapter.PacketBus;
import itec.v.elec.STask;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.CylinderCutoutTestFeature;
import itec.v.elec.engine.feature.HighPressurePumpTestFeature;
import itec.v.elec.engine.global.PlayedKWPModule;
import itec.v.elec.engine.global.kw2k.P800Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.P800Module;

/**
 * The P800 tests run their KWP2000 routines on an in-memory bus: the pump test against the P800
 * module stand-in, the cut-out test against a played module.
 */
public class P800TestsTest {

	private final PacketBus bus = PacketBus.newInstance();
	private P800Engine engine;
	private PlayedKWPModule module;

	@Before
	public void connect() {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		engine = new P800Engine(EngineType.find(DataAccess.getInstance().getEntityManager(), "P800V32"));
		engine.setBus(bus);
	}

	@After
	public void disconnect() {
		engine.setBus(null);
		if (module != null) {
			module.stop();
		}
	}

	/** @return the value of the result global of this id */
	private static Object value(List<? extends SGlobal> globals, int id) {
		// Linear search that gives null both when no global has the id and when its value is null.
		for (SGlobal g : globals) {
			if (g.getId() == id) {
				return g.getValue();
			}
		}
		return null;
	}

	/**
	 * The times the program reports are those the module sent, in 10 ms; a run the module doesn't
	 * answer ends with no results.
	 */
	@Test(timeout = 20000)
	public void highPressurePumpTestFillsItsResults() {
		P800Module pump = new P800Module(bus);
		STask test = engine.getFeature(HighPressurePumpTestFeature.class);
		try {
			test.execute();
			int[][] times = pump.getTimes();
			List<? extends SGlobal> results = test.getResultGlobals();
			assertEquals(16, results.size());
			for (int i = 0; i < 4; i++) {
				// Row i's two times sit at ids -10010-i and -10020-i, and row 4's later times at
				// -10024 to -10026; for example, times[0][0] of 7 must show as 70 at id -10010.
				assertEquals(times[i][0] * 10, value(results, -10010 - i));
				assertEquals(times[i][1] * 10, value(results, -10020 - i));
			}
			for (int j = 1; j < 4; j++) {
				assertEquals(times[4][j] * 10, value(results, -10023 - j));
			}
			assertEquals("Test complete.", test.getResult());
			assertFalse(test.isActive());
		} finally {
			pump.stop();
		}
		// A second run with the pump stopped gets no answers; it must end with lost communication
		// and drop the first run's results instead of keeping them.
		test.execute();
		assertEquals("Lost communication with the ECU. Test aborted.", test.getResult());
		assertNull("no results of the run before", test.getResultGlobals());
	}

	/**
	 * A module whose cut-out runs end at 650 rpm plus the cylinder cut, of four cylinders; it
	 * refuses the cuts after the first ones it answers.
	 */
	private void startCutOutModule(final int cutsAnswered) {
		module = new PlayedKWPModule(bus, 0xFA) {
			// cut holds the cylinder byte of the last routine start, and cuts counts the starts;
			// once cuts exceeds cutsAnswered, every further start gets the negative response 0x7F
			// 0x31 0x22.
			private int cut, cuts;

			@Override
			protected byte[] answer(byte[] r) {
				switch (at(r, 0)) {
				case 0x31:
					cut = at(r, 3);
					return ++cuts > cutsAnswered ? new byte[] { 0x7F, 0x31, 0x22 } : new byte[] { 0x71, 0x16 };
				case 0x33: // the run is over
					return new byte[] { 0x7F, 0x33, 0x22 };
				case 0x21:
					int id = at(r, 1);
					// For example, after cylinder 2 is cut, id 0x6C reads 652, sent high byte
					// first as 0x02 0x8C. Other ids above 0x6A read 700, id 0x35 gives the single
					// byte 0x40, and ids up to 0x6A give 0, 0, 0x10, 0.
					int rpm = id == 0x6C ? 650 + cut : 700;
					return id == 0x35 ? new byte[] { 0x61, 0x35, 0x40 }
							: id <= 0x6A ? new byte[] { 0x61, (byte) id, 0, 0, 0x10, 0 }
									: new byte[] { 0x61, (byte) id, (byte) (rpm >> 8), (byte) rpm };
				default:
					return null;
				}
			}
		};
	}

	@Test(timeout = 30000)
	public void cylinderCutOutTestFillsEachCylindersEndRpm() {
		// Integer.MAX_VALUE means that no cut is ever refused.
		startCutOutModule(Integer.MAX_VALUE);
		STask test = engine.getFeature(CylinderCutoutTestFeature.class);
		test.execute();
		List<? extends SGlobal> results = test.getResultGlobals();
		assertEquals(4, results.size());
		for (int i = 0; i < 4; i++) {
			assertEquals("Cyl " + (i + 1), results.get(i).getName());
			// 651 + i shows that the cylinder numbers 1 to 4 are sent as the cut byte; for
			// example, Cyl 1 ends at 651.
			assertEquals(651 + i, ((Number) results.get(i).getValue()).intValue());
		}
	}

	/** Refused from the first cut, the one that counts the cylinders, or from the second on. */
	@Test(timeout = 20000)
	public void cutOutRefusedByTheModuleEndsCancelled() {
		// No module has been started yet; each pass of the loop starts its own.
		STask test = engine.getFeature(CylinderCutoutTestFeature.class);
		final List<String> ends = new ArrayList<String>();
		test.addListener(new STask.Listener() {
			public void update(STask task) {
			}

			public void resultsGathered(STask task) {
			}

			public void completed(STask task) {
				ends.add(task.getResult());
			}
		});
		// With 0 answered, the first cut is refused; with 1, the first is answered and the second
		// refused. Each run must complete exactly once, with the lost communication text and no
		// results.
		for (int answered = 0; answered < 2; answered++) {
			if (module != null) {
				module.stop();
			}
			startCutOutModule(answered);
			// Cleared after the previous run, so that only this run's completion is counted.
			ends.clear();
			test.execute();
			assertEquals("[Lost communication with the ECU. Test aborted.]", ends.toString());
			assertNull(test.getResultGlobals());
		}
	}
}
