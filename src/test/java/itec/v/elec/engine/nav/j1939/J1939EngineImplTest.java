package itec.v.elec.engine.nav.j1939;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.vehicle.elec.SFault;
import com.torriza.vei.vehicle.elec.SFault.FaultStatus;

import itec.denim.DataAccess;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.SEngineListenerImpl;
import itec.v.elec.engine.nav.SSignalImpl;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * An engine in the program's process reads the J1939 simulator, run in the same process on a
 * clone of the engine's bus.
 */
public class J1939EngineImplTest {

	private J1939SimEngine engine;

	@Test(timeout = 30000)
	public void readsTheSimulator() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SimulatedEngineFeature simulator = engine.getFeature(SimulatedEngineFeature.class);
		simulator.run(bus.clone());
		engine.setBus(bus);
		try {
			assertEquals(J1939SimEngine.J1939Simulator.vehicleId, engine.getEngineSerialNumber());
			assertEquals("1SIMENGENVINI6ENG", engine.getVin());
			assertEquals(J1939SimEngine.J1939Simulator.partNumber, engine.getSoftwareID());
			// a block/level read: the simulator answers with the values it drew
			assertEquals("1SIMENGENVINI6ENG", engine.findSParameter(85, 0).getFreshValue());
			assertNotNull(engine.getSParameterById(82002).getFreshValue());

			final CountDownLatch dm20 = new CountDownLatch(1);
			final IJ1939Engine.DM20DataCallback callback = new IJ1939Engine.DM20DataCallback() {
				@Override
				public void requestComplete() {
					dm20.countDown();
				}
			};
			engine.requestDM20DataAsync(callback);
			assertTrue(dm20.await(5, TimeUnit.SECONDS));
			assertEquals(IJ1939Engine.DM20DataCallback.Status.OK, callback.getStatus());
			assertEquals(0x3039, callback.getDM20Data().getIgnitionCycleCount());
			assertEquals(17, callback.getDM20Data().getMonitoredSystemsData().size());

			// broadcasts start 5 s after the simulator: the engine speed group, then DM1 each second
			long end = System.currentTimeMillis() + 15000;
			while ((engine.getSSignalById(190).getValue() == null || status(111) != FaultStatus.ACTIVE)
					&& System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals(0L, engine.getSSignalById(190).getValue());
			assertFalse(engine.isRunning());
			assertEquals(FaultStatus.ACTIVE, status(111));
			assertEquals(FaultStatus.PREVIOUSLY_ACTIVE, status(222));

			engine.clearFaults();
			end = System.currentTimeMillis() + 5000;
			while (status(222) != null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertNull("DM3 cleared the stored fault", status(222));
		} finally {
			engine.setBus(null);
			simulator.stop();
		}
	}

	/** @return the status of the engine module's fault of this SPN, or null when it has none */
	private FaultStatus status(int spn) {
		for (SFault f : engine.getFaults()) {
			if (f.getModuleAddress() == 0 && f.getWhat() == spn) {
				return f.getFaultStatus();
			}
		}
		return null;
	}

	/** A stored fault that DM12 then reports too turns from previously active to healing. */
	@Test
	public void listenersHearAStatusChange() {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		final List<FaultStatus> heard = new ArrayList<FaultStatus>();
		engine.addListener(new SEngineListenerImpl() {
			@Override
			public void updateFaults(Collection<? extends SFault> faults) {
				heard.add(status(333));
			}
		});
		// SPN 333, FMI 1, occurred once, after the two lamp bytes
		byte[] fault = { 0x55, (byte) 0xFF, 0x4D, 0x01, 0x01, 0x01 };
		engine.processPacket(PacketImpl.newPacket(Protocol.J1939, 65227, 0, 0xF9, 6, fault));
		engine.processPacket(PacketImpl.newPacket(Protocol.J1939, 65236, 0, 0xF9, 6, fault));
		assertEquals("[PREVIOUSLY_ACTIVE, HEALING]", heard.toString());
	}

	/** A signal that has no value yet has no average, as it has no minimum or maximum. */
	@Test
	public void aSignalWithoutValuesHasNoAverage() {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SSignalImpl seconds = (SSignalImpl) engine.getSSignalById(959);
		seconds.reset();
		assertNull(seconds.getMinimum());
		assertNull(seconds.getAverage());
	}

	@Test
	public void faultStatusFollowsTheMessagesThatReportIt() {
		assertEquals(FaultStatus.ACTIVE, J1939EngineImpl.getFaultStatus(new HashSet<Integer>(Arrays.asList(65226, 65236))));
		assertEquals(FaultStatus.HEALING, J1939EngineImpl.getFaultStatus(new HashSet<Integer>(Arrays.asList(65227, 65236))));
		assertEquals(FaultStatus.PENDING_PREVIOUSLY_ACTIVE,
				J1939EngineImpl.getFaultStatus(new HashSet<Integer>(Arrays.asList(65227, 64898))));
		assertNull("DM6 alone is ignored", J1939EngineImpl.getFaultStatus(new HashSet<Integer>(Arrays.asList(65231))));
	}
}
