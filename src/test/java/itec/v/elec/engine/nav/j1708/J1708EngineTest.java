/*
 * Runs the J1939 simulator's feature on a bus clone and a J1708Engine from the j1708SIM definition
 * on the bus, then sends J1708 diagnostic messages from another clone, as from module 128. The
 * engine updates its signals and faults from incoming packets, so the test polls for up to five
 * seconds before asserting.
 */
package itec.v.elec.engine.nav.j1708;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torriza.vei.vehicle.elec.SFault.FaultStatus;

import itec.denim.DataAccess;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A J1708 engine on the j1708SIM definition reads a PID the simulator answers, and the faults
 * of a diagnostic code message.
 */
public class J1708EngineTest {

	@Test(timeout = 20000)
	public void readsPidsAndFaults() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		EntityManager em = DataAccess.getInstance().getEntityManager();
		PacketBus bus = PacketBus.newInstance();
		SimulatedEngineFeature simulator = new J1939SimEngine(EngineType.find(em, "j1939SIM"))
				.getFeature(SimulatedEngineFeature.class);
		simulator.run(bus.clone());
		J1708Engine engine = new J1708Engine(EngineType.find(em, "j1708SIM"));
		engine.setBus(bus);
		PacketBus module = bus.clone();
		try {
			// the simulator answers any PID request with the byte 0x45
			engine.requestPid(84);
			// PID 84's value lands in signal 108400, which waitFor polls until it is set.
			waitFor(engine, 108400);
			assertEquals(0x45L, engine.getSSignalById(108400).getValue());

			// oil pressure (PID 110), failure mode 0: active, then inactive with a count
			module.send(PacketImpl.newPacket(Protocol.J1708, 194, 0x80, 0xFF, 8, new int[] { 2, 110, 0x00 }));
			// Same fault again with 0xC0 and a count of 5 after it, which must leave it inactive.
			module.send(PacketImpl.newPacket(Protocol.J1708, 194, 0x80, 0xFF, 8, new int[] { 3, 110, 0xC0, 5 }));
			long end = System.currentTimeMillis() + 5000;
			// Waits for the count 5, so the status checked is the one after both messages, not
			// after the first alone.
			while ((engine.getFaults().isEmpty() || engine.getFaults().get(0).getOccurrenceCount() != 5)
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(1, engine.getFaults().size());
			J1708Fault fault = engine.getFaults().get(0);
			assertEquals(FaultStatus.PREVIOUSLY_ACTIVE, fault.getFaultStatus());
			assertEquals(128, fault.getModuleAddress());
			// Matched to the definition's fault for PID 110, the same fault that EngineTypeTest
			// finds with getJ1708Fault(128, 0, 110, 0).
			assertNotNull("the definition's fault", fault.getJ1708DataFault());
		} finally {
			engine.setBus(null);
			simulator.stop();
		}
	}

	private static void waitFor(J1708Engine engine, int signal) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Gives up after five seconds whether or not a value arrived; the caller's assertion then
		// fails on null.
		while (engine.getSSignalById(signal).getValue() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}
}
