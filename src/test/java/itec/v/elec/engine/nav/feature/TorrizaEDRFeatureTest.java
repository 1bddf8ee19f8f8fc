/*
 * Reads the simulator's event data records through TorrizaEDRFeature, collecting every Result its
 * callback receives. The simulator runs on a bus clone before the engine takes the bus, and all
 * four results must have arrived by the time execute returns. The first result carries the
 * record's error text, pre-event and post-event samples, and a decoded freeze frame.
 */
package itec.v.elec.engine.nav.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import itec.denim.DataAccess;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.EDRFeature;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The event data records of the J1939 simulator.
 */
public class TorrizaEDRFeatureTest {

	@Test(timeout = 20000)
	public void readsTheFourRecords() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		J1939SimEngine engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SimulatedEngineFeature simulator = engine.getFeature(SimulatedEngineFeature.class);
		simulator.run(bus.clone());
		engine.setBus(bus);
		try {
			final List<EDRFeature.Result> results = new ArrayList<EDRFeature.Result>();
			engine.getFeature(TorrizaEDRFeature.class).execute(new EDRFeature.Callback() {
				@Override
				public void result(EDRFeature.Result result) {
					results.add(result);
				}
			});
			assertEquals(4, results.size());
			EDRFeature.Result last = results.get(0);
			assertEquals(0xFFA9, last.pgn);
			// error is text, and an empty string means the record was read without an error.
			assertEquals("", last.error.toString());
			assertEquals(105, last.pre.size());
			assertEquals(15, last.post.size());
			assertEquals("Total Distance", last.freezeframe.get(0).name);
			// Cast to Double and compared within 1e-9, so getDisplayValue has to return a Double
			// here.
			assertEquals(0.304, (Double) last.freezeframe.get(0).getDisplayValue(), 1e-9);
			// the hard accel/decel records hold no event yet: nothing decoded and no error
			assertTrue(results.get(3).freezeframe.isEmpty() && results.get(3).error.length() == 0);
		} finally {
			// Detaches the engine before stopping the simulator, even when an assertion fails.
			engine.setBus(null);
			simulator.stop();
		}
	}
}
