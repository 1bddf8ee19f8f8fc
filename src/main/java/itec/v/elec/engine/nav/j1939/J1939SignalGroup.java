package itec.v.elec.engine.nav.j1939;

import itec.util.adapter.Packet;
import itec.v.elec.SignalPgn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signals an engine sends in one J1939 message (parameter group).
 */
public class J1939SignalGroup {

	private final SignalPgn signalPgn;
	private final List<J1939Signal> globals = new CopyOnWriteArrayList<J1939Signal>();
	private volatile long lastRequest;

	public J1939SignalGroup(SignalPgn signalPgn) {
		this.signalPgn = signalPgn;
	}

	/** @return the PGN. */
	public int getId() {
		return signalPgn.getId();
	}

	/** @return ms between broadcasts; 0 for a message sent only on request */
	public int getRefreshRate() {
		return signalPgn.getRefreshRate();
	}

	public boolean isOnRequest() {
		return signalPgn.isOnRequest();
	}

	public SignalPgn getSignalPgn() {
		return signalPgn;
	}

	/** @return this engine's signals in the message */
	public List<J1939Signal> getGlobals() {
		return globals;
	}

	void add(J1939Signal signal) {
		globals.add(signal);
	}

	/** Takes the signals' values from a message of this group. */
	public void update(Packet packet) {
		byte[] data = packet.getData();
		for (J1939Signal s : globals) {
			s.update(data);
		}
	}

	/**
	 * Notes a request for the message.
	 *
	 * @return false when it was requested less than period ms ago
	 */
	synchronized boolean request(long period) {
		long now = System.currentTimeMillis();
		if (now - lastRequest < period) {
			return false;
		}
		lastRequest = now;
		return true;
	}

	@Override
	public String toString() {
		return "PGN " + getId();
	}
}
