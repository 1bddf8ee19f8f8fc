/*
 * STAND-IN for a P800 engine control module, a device these machines lack. Its main opens the
 * loopback cable as the J1939 simulator does (RP1210A, port -Ditec.util.adapter.RP1210A.port)
 * and plays a KWP2000 module at address 0 on ISO 15765 (PGN 0xDA00, through the project's
 * J1939toISO15765BusConverter) for the tool at 0xFA. It answers the requests of the high
 * pressure pump test (the program asks the module nothing when a P800 engine is selected); any
 * other request gets the KWP2000 negative answer (0x7F, the service, 0x11 or 0x12).
 *
 * Its pump test is a rule of its own: at the start of the routine it makes up the times of the
 * five tests (in 10 ms, BASE plus a random 0 to SPREAD - 1); a test fails when one of its times
 * is over LIMIT. One more test result is ready at each poll.
 *
 * P800Module   (no window; it runs until stopped)
 */
package standin;

import itec.util.adapter.Bus;
import itec.util.adapter.J1939toISO15765BusConverter;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.RP1210A;

import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class P800Module {
	private static final Logger log = Logger.getLogger(P800Module.class);

	private static final int MODULE = 0x00, TOOL = 0xFA;
	private static final int BASE = 20, SPREAD = 20, LIMIT = 37;
	private static final byte NOT_SUPPORTED = 0x11, FORMAT = 0x12;

	private final J1939toISO15765BusConverter module;
	private final Thread thread;
	private final Random random = new Random();
	/** The pump test's times: per test the rise (0 for test 5) and its falls; null before a start. */
	private volatile int[][] times;
	private int result;

	public static void main(String[] args) throws Exception {
		Bus bus = PacketBus.newInstance();
		new RP1210A(bus.clone()).connect();
		log.info("P800 module at 0 on the loopback cable");
		new P800Module(bus).thread.join();
	}

	/** Plays the module on the bus until stop. */
	public P800Module(Bus bus) {
		module = new J1939toISO15765BusConverter(bus, TOOL, MODULE);
		thread = new Thread("P800 module") {
			@Override
			public void run() {
				while (module.isRunning()) {
					Packet p = module.read(100);
					if (p != null) {
						module.send(PacketImpl.newKWP2000(false, MODULE, TOOL, 0L, answer(p.getData())));
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		module.setRunning(false);
	}

	/** @return the times of the last pump test started, in 10 ms: per test its rise, then its falls */
	public int[][] getTimes() {
		return times;
	}

	private byte[] answer(byte[] r) {
		int service = r[0] & 0xFF, id = r.length > 1 ? r[1] & 0xFF : -1;
		switch (service) {
		case 0x31: // startRoutineByLocalIdentifier: the pump test
			if (id != 0x14) {
				return negative(service, FORMAT);
			}
			start();
			return new byte[] { 0x71, 0x14 };
		case 0x33: // requestRoutineResultsByLocalIdentifier: one more result each time
			if (id != 0x14 || times == null) {
				return negative(service, FORMAT);
			}
			result = Math.min(result + 1, 4);
			return new byte[] { 0x73, 0x14, 1 };
		case 0x21: // readDataByLocalIdentifier
			return times == null || id < 0x30 || id > 0x34 ? negative(service, FORMAT) : read(id);
		default:
			log.info("Not supported: " + Arrays.toString(r));
			return negative(service, NOT_SUPPORTED);
		}
	}

	private void start() {
		int[][] t = new int[5][];
		for (int i = 0; i < 5; i++) {
			t[i] = new int[i < 4 ? 2 : 4];
			for (int j = i < 4 ? 0 : 1; j < t[i].length; j++) {
				t[i][j] = BASE + random.nextInt(SPREAD);
			}
		}
		times = t;
		result = -1;
	}

	/** Local ids 0x30 to 0x33 hold the current result's times, 0x34 the condition (none). */
	private byte[] read(int id) {
		int[] t = times[Math.max(result, 0)];
		int status = 0;
		for (int time : t) {
			status |= time > LIMIT ? 1 : 0;
		}
		switch (id) {
		case 0x30:
			return new byte[] { 0x61, 0x30, 0, (byte) status, 0, (byte) t[0] };
		case 0x31:
			return new byte[] { 0x61, 0x31, (byte) result, 0, 0, (byte) t[1] };
		case 0x32:
			return new byte[] { 0x61, 0x32, 0, 0, 0, (byte) (result == 4 ? t[2] : 0) };
		case 0x33:
			return new byte[] { 0x61, 0x33, 0, (byte) status, 0, (byte) (result == 4 ? t[3] : 0) };
		default:
			return new byte[] { 0x61, 0x34, 0, 0 };
		}
	}

	private static byte[] negative(int service, byte code) {
		return new byte[] { 0x7F, (byte) service, code };
	}
}
