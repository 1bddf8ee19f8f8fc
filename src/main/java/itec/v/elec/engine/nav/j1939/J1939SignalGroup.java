/*
 * Gathers the signals carried in one parameter group, with the PGN, refresh rate and on-request
 * flag taken from its SignalPgn definition. When the engine receives a packet with this PGN,
 * update hands the packet's data to every signal of the group, and each signal reads its own bits.
 */
package itec.v.elec.engine.nav.j1939;

import itec.util.adapter.Packet;
import itec.v.elec.SignalPgn;
import itec.v.elec.engine.nav.SignalGroup;

/**
 * The signals an engine sends in one J1939 message (parameter group).
 */
public class J1939SignalGroup extends SignalGroup<J1939Signal> {

	private final SignalPgn signalPgn;

	public J1939SignalGroup(SignalPgn signalPgn) {
		this.signalPgn = signalPgn;
	}

	/** @return the PGN. */
	@Override
	public int getId() {
		return signalPgn.getId();
	}

	/** @return ms between broadcasts; 0 for a message sent only on request */
	public int getRefreshRate() {
		return signalPgn.getRefreshRate();
	}

	@Override
	public boolean isOnRequest() {
		return signalPgn.isOnRequest();
	}

	public SignalPgn getSignalPgn() {
		return signalPgn;
	}

	/** Takes the signals' values from a message of this group. */
	public void update(Packet packet) {
		byte[] data = packet.getData();
		// Every member signal is updated from the same data array.
		for (J1939Signal s : getGlobals()) {
			s.update(data);
		}
	}

	@Override
	public String toString() {
		return "PGN " + getId();
	}
}
