package itec.v.elec.engine.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torriza.vei.vehicle.SResponse;

import itec.denim.DataAccess;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;

import java.util.List;

import org.junit.Test;

/**
 * Programming parameters of a J1939 engine; the test plays the control module on the bus.
 */
public class TorrizaParameterWriteRequestTest {

	@Test(timeout = 20000)
	public void programsInProgramModeWithThePasswords() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		PlayedModule module = new PlayedModule(bus.clone());
		module.start();
		J1939EngineImpl engine = new J1939EngineImpl(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		engine.setBus(bus);
		try {
			TorrizaParameter speedLimit = engine.findSParameter(16, 0);
			speedLimit.setValue(25600L);
			engine.getEFRCParameter().setValue(0x2222L);
			engine.setCustomerPassword("secret");

			List<? extends SResponse> responses = engine.programParameters(null);
			assertEquals(responses.toString(), 0, responses.get(0).getCode());
			assertFalse(speedLimit.isDirty());
			assertArrayEquals(new byte[] { 0x22, 0x22 }, module.values.get(82 * 256 + 1));
			assertEquals(9, module.totalTattleTales);
			assertEquals(25600L, engine.findSParameter(16, 0).getFreshValue());
		} finally {
			engine.setBus(null);
			module.end();
		}
	}
}
