/*
 * Wraps a J1939toISO15765BusConverter at address 0 and runs a daemon thread that reads from it
 * with a 100 timeout, passes each request's data to the subclass's answer, and sends any non-null
 * reply back to the tool as a KWP2000 packet. stop only clears the converter's running flag; the
 * thread leaves its loop at the next check, once the read in progress returns.
 */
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
					// A read that times out gives null, and the loop goes straight back to polling
					// without calling answer.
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

	/** @return the request's byte as an unsigned value, or -1 past its end */
	protected static int at(byte[] request, int i) {
		// For example, at(new byte[] { (byte) 0x90 }, 0) is 144, and index 1 gives -1, which lets
		// subclasses switch on a missing byte.
		return i < request.length ? request[i] & 0xFF : -1;
	}
}
