package itec.v.elec.engine.nav.j1939.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.vehicle.SResponse;

import itec.denim.DataAccess;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.v.elec.STask;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.ActuatorFeature;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The simulator's actuator tests, driven through the engine's actuator feature against the
 * simulator run in the same process.
 */
public class J1939SEngineActuatorTstTest {

	@Test(timeout = 30000)
	public void actuatorTestDrivesTheActuatorUntilTheModuleEndsIt() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		J1939SimEngine engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SimulatedEngineFeature simulator = engine.getFeature(SimulatedEngineFeature.class);
		simulator.run(bus.clone());
		Bus cable = bus.clone();
		engine.setBus(bus);
		try {
			J1939SEngineActuatorTst test = (J1939SEngineActuatorTst) engine.getFeature(ActuatorFeature.class).getEngineTasks()[0];
			assertEquals(J1939SEngineActuatorTst.ControlType.ANALOG, test.getControlType());
			final CountDownLatch completed = new CountDownLatch(1);
			test.addListener(new STask.Listener() {
				public void update(STask task) {
				}

				public void resultsGathered(STask task) {
				}

				public void completed(STask task) {
					completed.countDown();
				}
			});
			test.setDutyCycle(40);
			test.setTimeOffset(5);
			SResponse response = test.execute();
			assertTrue(response.getMessage(), response.isSuccess());
			assertTrue(test.isActive() && test.getTimer().isRunning());
			Packet command = cable.wait(new Bus.Filter() {
				public boolean matches(Packet p) {
					return p.getId() == 0xE300;
				}
			}, 1000);
			assertArrayEquals(new byte[] { 1, 40, 5, -1, -1, -1, -1, -1 }, command.getData());

			// the simulator ends its tests after 3 s
			assertTrue(completed.await(10, TimeUnit.SECONDS));
			assertFalse(test.isActive() || test.getTimer().isRunning());
			assertEquals("Test complete.", test.getResult());

			J1939SEngineActuatorTst unknown = new J1939SEngineActuatorTst(99, "unknown", J1939SEngineActuatorTst.ControlType.NONE, 0);
			unknown.setEngine(engine);
			assertEquals("the simulator refuses a test it does not have", 1, unknown.execute().getCode());
			assertFalse(unknown.isActive());
		} finally {
			engine.setBus(null);
			simulator.stop();
		}
	}
}
