/*
 * Checks an actuator test id the simulated module lacks. The engine is built from the j1939SIM
 * engine type in an in-memory store, its simulator feature runs on a clone of one bus, and the
 * engine is given that bus. The test with id 99 must then execute with result code 1 and end
 * inactive.
 */
package itec.v.elec.engine.nav.j1939.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import itec.denim.DataAccess;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import org.junit.Test;

/**
 * An actuator test the module does not have, against the simulator run in the same process (the
 * tests it has run from their panels, in DiagnosticPanelsTest).
 */
public class J1939SEngineActuatorTstTest {

	@Test(timeout = 30000)
	public void theModuleRefusesATestItDoesNotHave() throws Exception {
		// This is set before DataAccess.getInstance is first called below.
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		J1939SimEngine engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SimulatedEngineFeature simulator = engine.getFeature(SimulatedEngineFeature.class);
		simulator.run(bus.clone());
		engine.setBus(bus);
		try {
			J1939SEngineActuatorTst unknown = new J1939SEngineActuatorTst(99, "unknown", J1939SEngineActuatorTst.ControlType.NONE, 0);
			unknown.setEngine(engine);
			assertEquals(1, unknown.execute().getCode());
			assertFalse(unknown.isActive());
		} finally {
			engine.setBus(null);
			simulator.stop();
		}
	}
}
