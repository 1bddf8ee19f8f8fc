package itec.v.elec.engine.nav;

import com.torriza.vei.gordon.password.PasswordGenerator;

import itec.util.adapter.BusThread;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The engine control module's side of PP mode, played on a bus: it answers reads from its values
 * and takes writes that carry the right password. It sends engine traffic, which the tool waits
 * for when it has programmed.
 */
public class PlayedModule extends BusThread {

	public static final byte[] ESN = { 0x12, 0x34, 0x56, 0x78 };
	public static final String CUSTOMER_PASSWORD = "secret  ";

	/** The module's values by block * 256 + level. */
	public final Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
	public int totalTattleTales = 7;
	private final Timer traffic = new Timer(true);

	public PlayedModule(PacketBus moduleBus) {
		super("module", moduleBus);
		values.put(66 * 256 + 1, ESN);
	}

	@Override
	public void start() {
		super.start();
		traffic.schedule(new TimerTask() {
			@Override
			public void run() {
				getBus().send(PacketImpl.newPacket(Protocol.J1939, 61444, 0, 0xFF, 3, new byte[8]));
			}
		}, 100, 100);
	}

	@Override
	public void end() {
		traffic.cancel();
		super.end();
	}

	@Override
	public void process(Packet p) {
		if (p.getId() == 0xFFDD && p.getSourceAddress() == 0xF9) {
			getBus().send(PacketImpl.newPacket(Protocol.J1939, 0xFFDD, 0, 0xF9, 6, answer(p.getData())));
		}
	}

	/** Program mode, reads and writes; a write must carry the right password. */
	private synchronized byte[] answer(byte[] request) {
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
