/*
 * Runs the J1939 simulator on a clone of a bus and a J1939SimEngine on the bus itself, then writes
 * parameters through programParameters. A refused write leaves the values dirty, and the next call
 * writes them again; a successful one clears the flag, and the fresh value read back equals what
 * was set. The simulator runs before the engine gets the bus, and both are released in finally.
 */
package itec.v.elec.engine.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.vehicle.SResponse;

import itec.denim.DataAccess;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.util.List;

import org.junit.Test;

/**
 * Programming parameters of a J1939 engine against the simulator run in the same process: a
 * customer parameter with the customer password, the rating code and a hex value with the tool's
 * password.
 */
public class TorrizaParameterWriteRequestTest {

	@Test(timeout = 30000)
	public void programsWithThePasswordsAndIsRefusedAWrongOne() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		J1939SimEngine engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SimulatedEngineFeature simulator = engine.getFeature(SimulatedEngineFeature.class);
		// On a clone of the engine's bus, which is how the simulator and the engine exchange
		// packets.
		simulator.run(bus.clone());
		engine.setBus(bus);
		try {
			TorrizaParameter speedLimit = engine.findSParameter(16, 0);
			speedLimit.setValue(25600L);
			// The rating code parameter, written in the same call as the speed limit.
			engine.getEFRCParameter().setValue(0x2222L);
			engine.setCustomerPassword("wrong");
			List<? extends SResponse> responses = engine.programParameters(null);
			// Code 1 is the refusal; the successful writes below give 0.
			assertEquals(responses.toString(), 1, responses.get(0).getCode());
			assertTrue(speedLimit.isDirty());

			// With the customer password the simulator accepts, the same pending values go
			// through.
			engine.setCustomerPassword("00000000");
			responses = engine.programParameters(null);
			assertEquals(responses.toString(), 0, responses.get(0).getCode());
			assertFalse(speedLimit.isDirty());
			assertEquals(25600L, speedLimit.getFreshValue());
			assertEquals(0x2222L, engine.getEFRCParameter().getFreshValue());

			// a hex value shorter than the parameter is written padded with zeros
			TorrizaParameter calibration = engine.findSParameter(90, 0);
			// One byte is written, and four come back: 0x12 followed by three zeros.
			calibration.setValue(new byte[] { 0x12 });
			responses = engine.programParameters(null);
			assertEquals(responses.toString(), 0, responses.get(0).getCode());
			assertArrayEquals(new byte[] { 0x12, 0, 0, 0 }, (byte[]) calibration.getFreshValue());
		} finally {
			engine.setBus(null);
			simulator.stop();
		}
	}
}
