package itec.v.elec.engine.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torriza.vei.gordon.password.PasswordGenerator;
import com.torriza.vei.vehicle.SResponse;

import itec.denim.DataAccess;
import itec.util.adapter.BusThread;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

/**
 * Programming parameters of a J1939 engine; the test plays the control module on the bus.
 */
public class TorrizaParameterWriteRequestTest {

	private static final byte[] ESN = { 0x12, 0x34, 0x56, 0x78 };
	private static final String CUSTOMER_PASSWORD = "secret  ";

	/** The module's values by block * 256 + level, and its total tattle tales. */
	private final Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
	private int totalTattleTales = 7;

	@Test(timeout = 20000)
	public void programsInProgramModeWithThePasswords() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		values.put(66 * 256 + 1, ESN);
		PacketBus bus = PacketBus.newInstance();
		final PacketBus moduleBus = bus.clone();
		BusThread module = new BusThread("module", moduleBus) {
			@Override
			public void process(Packet p) {
				if (p.getId() == 0xFFDD && p.getSourceAddress() == 0xF9) {
					moduleBus.send(PacketImpl.newPacket(Protocol.J1939, 0xFFDD, 0, 0xF9, 6, answer(p.getData())));
				}
			}
		};
		module.start();
		// the tool waits for the engine's traffic when it has programmed
		Timer traffic = new Timer(true);
		traffic.schedule(new TimerTask() {
			@Override
			public void run() {
				moduleBus.send(PacketImpl.newPacket(Protocol.J1939, 61444, 0, 0xFF, 3, new byte[8]));
			}
		}, 100, 100);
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
			assertArrayEquals(new byte[] { 0x22, 0x22 }, values.get(82 * 256 + 1));
			assertEquals(9, totalTattleTales);
			assertEquals(25600L, engine.findSParameter(16, 0).getFreshValue());
		} finally {
			engine.setBus(null);
			traffic.cancel();
			module.end();
		}
	}

	/** Program mode, reads and writes; a write must carry the right password. */
	private byte[] answer(byte[] request) {
		int key = (request[1] & 0xFF) * 256 + (request[2] & 0xFF);
		switch (request[0]) {
		case 0x6D:
			return new byte[] { 0x6D, request[1], request[5], 0, -1, -1, -1, -1 };
		case 0x72:
		case 0x74:
			byte[] value = request[0] == 0x74 ? new byte[] { 1, 0 } : values.get(key);
			return reply(request, value == null ? 11 : 0, value == null ? new byte[0] : value);
		case 0x77:
			byte[] written = Arrays.copyOfRange(request, 17, request.length);
			byte[] password = request[4] == 0 ? CUSTOMER_PASSWORD.getBytes()
					: PasswordGenerator.generatePPPassword(ESN, "NEFT".getBytes(),
							new byte[] { (byte) totalTattleTales, (byte) (totalTattleTales >> 8) }, request[0], request[1],
							request[2], request[3], written);
			if (!Arrays.equals(password, Arrays.copyOfRange(request, 9, 17))) {
				return reply(request, 2, new byte[0]);
			}
			values.put(key, written);
			totalTattleTales++;
			return reply(request, 0, new byte[0]);
		default:
			return reply(request, 1, new byte[0]);
		}
	}

	private byte[] reply(byte[] request, int code, byte[] value) {
		byte[] r = Arrays.copyOf(request, 7 + value.length);
		r[4] = (byte) code;
		r[5] = (byte) totalTattleTales;
		r[6] = (byte) (totalTattleTales >> 8);
		System.arraycopy(value, 0, r, 7, value.length);
		return r;
	}
}
