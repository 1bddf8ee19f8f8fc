package itec.v.elec.engine.global;

import itec.util.adapter.J1939toISO15765BusConverter;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;

/**
 * A KWP2000 module at address 0 on ISO 15765, played on an in-memory bus: each request is
 * answered with what the subclass gives, or not at all for null.
 */
@SuppressWarnings("deprecation")
public abstract class PlayedKWPModule {

	private final J1939toISO15765BusConverter module;

	/** @param tool the address of the tool the module answers */
	protected PlayedKWPModule(PacketBus bus, final int tool) {
		module = new J1939toISO15765BusConverter(bus, tool, 0x00);
		Thread t = new Thread() {
			@Override
			public void run() {
				while (module.isRunning()) {
					Packet p = module.read(100);
					byte[] a = p == null ? null : answer(p.getData());
					if (a != null) {
						module.send(PacketImpl.newKWP2000(false, 0x00, tool, 0L, a));
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** @return the answer to the request, or null for none */
	protected abstract byte[] answer(byte[] request);

	public void stop() {
		module.setRunning(false);
	}

	/**
	 * @return a module running the high pressure pump test: one more result is ready at each poll;
	 *         rise time 10+n, fall time 20+n; test 2 fails; the last test falls 30, 31, 32
	 */
	public static PlayedKWPModule pumpTest(PacketBus bus) {
		return new PlayedKWPModule(bus, 0xFA) {
			private int result = -1;

			@Override
			protected byte[] answer(byte[] r) {
				int id = at(r, 1);
				switch (at(r, 0)) {
				case 0x31: // start the routine
					return new byte[] { 0x71, 0x14 };
				case 0x33:
					result++;
					return new byte[] { 0x73, 0x14, 1 };
				case 0x21:
					int fall = result == 4 ? 30 : 20 + result;
					return id == 0x31 ? new byte[] { 0x61, 0x31, (byte) result, 0, 0, (byte) fall }
							: id == 0x30 ? new byte[] { 0x61, 0x30, 0, (byte) (result == 1 ? 1 : 0), 0, (byte) (10 + result) }
									: id == 0x32 ? new byte[] { 0x61, 0x32, 0, 0, 0, 31 }
											: id == 0x33 ? new byte[] { 0x61, 0x33, 0, 0, 0, 32 } : new byte[] { 0x61, 0x34, 0, 0 };
				default:
					return null;
				}
			}
		};
	}

	/** @return the request's byte as an unsigned value, or -1 past its end */
	protected static int at(byte[] request, int i) {
		return i < request.length ? request[i] & 0xFF : -1;
	}
}
