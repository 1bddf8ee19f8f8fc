/*
 * Filters the bus for a signal's PID from one module. On each match it records where the signal's
 * bytes sit, so the caller can read them from that packet.
 */
package itec.v.elec.engine.nav.j1708;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.Protocol;

/**
 * Matches the J1708 message in which a module sends a signal's PID first, and tells where the
 * signal's data is in it. A PID of variable length starts with its byte count.
 */
public class MIDFilter implements Bus.Filter {

	private final int mid;
	private final J1708Signal signal;
	/**
	 * Set by matches and read afterwards, possibly on another thread; each new match overwrites
	 * both values.
	 */
	private volatile int offset;
	private volatile int length;

	public MIDFilter(int mid, J1708Signal signal) {
		this.mid = mid;
		this.signal = signal;
	}

	@Override
	public boolean matches(Packet p) {
		if (p.getProtocol() != Protocol.J1708 || p.getSourceAddress() != mid || p.getId() != signal.getPid().getId()) {
			return false;
		}
		int start = signal.getPidItem().getStartByte();
		boolean variable = signal.getPid().getLength() < 0;
		offset = (variable ? 1 : 0) + start;
		// A fixed PID of 4 bytes with start 1 gives offset 1 and length 3. A variable PID whose
		// count byte is 6, with start 2, gives offset 3 and length 4.
		length = (variable ? (p.getLength() > 0 ? p.get8(0) : 0) : signal.getPid().getLength()) - start;
		return true;
	}

	/** @return where the signal's data starts in the message last matched */
	public int getOffset() {
		return offset;
	}

	/** @return the number of bytes of the signal's data in the message last matched */
	public int getLength() {
		return length;
	}
}
