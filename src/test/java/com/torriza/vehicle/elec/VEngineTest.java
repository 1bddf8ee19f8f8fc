/*
 * Runs a simulated J1939 engine on a packet bus and round-trips its parameters through a VEngine.
 * fromSEngine reads a snapshot under a role that has ENGINE data permission 100. The test then
 * changes a live parameter and adds one that the engine lacks. It checks that toSEngine writes the
 * snapshot's value back and reports the unknown parameter as a warning, which init reports by name
 * as well.
 */
package com.torriza.vehicle.elec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torriza.vei.permission.Access;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.biz.Role;
import itec.biz.access.BlueAccess;
import itec.biz.dlb.DataPermission;
import itec.swing.BlueProgressListenerMonitor;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;
import itec.v.elec.engine.nav.odx.ODXDParameter;
import itec.v.elec.engine.nav.odx.SODXSParameter;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/** A snapshot of the simulator's writable parameters, applied back with the warnings it gives. */
public class VEngineTest {

	@Test(timeout = 60000)
	public void snapshotsAndAppliesTheWritableParameters() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("denim.memory", "true");
		// Registering the simulator a second time throws IllegalStateException; it is ignored, so
		// the test also runs after another test has registered it.
		try {
			Engines.registerImplementation(Engines.j1939SIM, J1939SimEngine.class);
		} catch (IllegalStateException registeredAlready) {
		}
		BlueAccess access = new BlueAccess();
		Role engineering = new Role();
		engineering.addPermission(new DataPermission(Access.Family.ENGINE, 100));
		access.addRole(engineering);
		PacketBus bus = PacketBus.newInstance();
		SEngine engine = Engines.j1939SIM.newInstance();
		SimulatedEngineFeature simulator = engine.getFeature(SimulatedEngineFeature.class);
		// The simulator answers on its own clone of the bus that the engine is then given.
		simulator.run(bus.clone());
		engine.setBus(bus);
		try {
			VEngine snapshot = new VEngine();
			snapshot.fromSEngine(engine, new BlueProgressListenerMonitor(null, "Reading"), access);
			assertEquals(Engines.j1939SIM, snapshot.getEngineType());
			assertEquals("1SIMENGENVINI6ENG", snapshot.getVin());
			assertNull("written, never read", parameter(snapshot, 99001));
			Object speedLimit = parameter(snapshot, 16001).getValue();
			assertNotNull(speedLimit);

			SParameter live = engine.getSParameterById(16001);
			// XOR with 1 flips the lowest bit, so the live value surely differs from the snapshot,
			// for example 100 becoming 101, until toSEngine restores it.
			live.setValue(((Long) speedLimit) ^ 1);
			// Id 424 has no parameter on the engine and its value is null; both show in the
			// expected warning text.
			snapshot.getParameters().add(new VParameter(new SODXSParameter(new ODXDParameter(424, "Unknown", null, null, false))));
			List<String> warnings = snapshot.toSEngine(engine, new BlueProgressListenerMonitor(null, "Applying"), access);
			assertEquals(speedLimit, live.getValue());
			assertEquals(Arrays.asList("Parameter 424 (value null) was not found on this engine."), warnings);
			assertEquals(Arrays.asList("parameter not found: Unknown"), snapshot.init());
		} finally {
			engine.setBus(null);
			simulator.stop();
		}
	}

	/**
	 * Linear search that returns null when no parameter has the id.
	 */
	private static VParameter parameter(VEngine engine, int id) {
		for (VParameter p : engine.getParameters())
			if (p.getId() == id)
				return p;
		return null;
	}
}
