/*
 * A BusThread on a clone of the bus records the first data byte of each packet whose id masks to
 * 0xDE00, and answers every one with the same acknowledgement of control byte 0.
 * resetTripAccumulators must send three such requests, with commands 245, 247 and 240 in that
 * order, and report success with the message Success.
 */
package itec.v.elec.engine.nav.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.vehicle.SResponse;

import itec.denim.DataAccess;
import itec.util.adapter.BusThread;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Resetting the trip accumulators; the test plays a module that acknowledges each request.
 */
public class TorrizaTripAccumulatorFeatureTest {

	@Test(timeout = 20000)
	public void resetsTheTripAccumulators() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		final PacketBus moduleBus = bus.clone();
		final List<Integer> commands = new ArrayList<Integer>();
		BusThread module = new BusThread("module", moduleBus) {
			@Override
			public void process(Packet p) {
				// Any id from 0xDE00 to 0xDEFF passes the mask; all other packets on the bus are
				// ignored.
				if ((p.getId() & 0xFF00) == 0xDE00) {
					commands.add(p.get8(0));
					// an acknowledgement (control byte 0) of the first request's PGN to the tool
					moduleBus.send(PacketImpl.newPacket(Protocol.J1939, 0xE8FF, 0, 0xFF, 6,
							new int[] { 0, 0xFF, 0xFF, 0xFF, 0xF9, 0x00, 0xDE, 0x00 }));
				}
			}
		};
		// Started before the engine gets its bus, so the first request cannot go unanswered.
		module.start();
		J1939EngineImpl engine = new J1939EngineImpl(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		engine.setBus(bus);
		try {
			SResponse response = new TorrizaTripAccumulatorFeature(engine, null).resetTripAccumulators();
			assertTrue(response.getMessage(), response.isSuccess());
			assertEquals("Success", response.getMessage());
			// The list is filled on the module's thread; every request has been acknowledged by
			// the time the reset returns.
			assertEquals("reset, restart, reset again", "[245, 247, 240]", commands.toString());
		} finally {
			engine.setBus(null);
			// Ends the module's thread even when an assertion fails.
			module.end();
		}
	}
}
