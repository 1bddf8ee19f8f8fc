/*
 * Runs the nav flasher against the J1939 simulated engine found under the type name j1939SIM. The
 * simulator and the flasher each get their own clone of one in-memory bus. The test checks the
 * software id, that a VIN was read and that reading the state returns a non-empty list. The
 * simulator is stopped in a finally block, and the 60 s timeout ends a test whose reads never
 * complete.
 */
package com.torriza.vei.gordon.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.EngineFlasher;

import itec.denim.DataAccess;
import itec.util.ProgressListener;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.util.List;

import org.junit.Test;

/** The nav flasher reads the engine's identity and parameter state from the J1939 simulator. */
public class CDRIFFlasherSimulatorTest {

	@Test(timeout = 60000)
	public void readsStateSoftwareIdAndVinFromTheSimulator() throws Exception {
		// The property is set before DataAccess.getInstance, so the engine type lookup uses the
		// in-memory data store.
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		SimulatedEngineFeature simulator = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"))
				.getFeature(SimulatedEngineFeature.class);
		simulator.run(bus.clone());
		try {
			EngineFlasher<?> flasher = EngineFlasher.newInstance(bus.clone(), ModuleType.S4I60);
			assertEquals("466HM2U8", flasher.getSoftwareID());
			assertFalse(flasher.getVIN().isEmpty());
			// The listener ignores progress and never cancels, so the read runs to the end.
			List<?> state = (List<?>) flasher.readState(new ProgressListener() {
				public void setRange(double min, double max) {
				}

				public void setProgress(String taskName, double progress) {
				}

				public boolean isCanceled() {
					return false;
				}
			});
			assertTrue(state.size() > 0);
		} finally {
			// The simulator is stopped even when an assertion fails, so it cannot keep answering
			// on the bus.
			simulator.stop();
		}
	}
}
