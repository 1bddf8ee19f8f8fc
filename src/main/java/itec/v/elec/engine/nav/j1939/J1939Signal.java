/*
 * Binds one signal point to its group and engine. The group supplies the refresh rate, a request
 * goes through the engine for the whole group, and each message of the group updates the value
 * from the point's bit offset.
 */
package itec.v.elec.engine.nav.j1939;

import itec.v.elec.SignalPoint;
import itec.v.elec.engine.nav.DataSignal;

/**
 * A signal of a J1939 engine, at its place in a message of its group.
 */
public class J1939Signal extends DataSignal {

	private final J1939SignalGroup group;
	private final SignalPoint signalPoint;
	private final J1939EngineImpl engine;

	public J1939Signal(J1939SignalGroup group, SignalPoint signalPoint, J1939EngineImpl engine) {
		super(group, signalPoint.getSignal(), engine);
		this.group = group;
		this.signalPoint = signalPoint;
		this.engine = engine;
	}

	public SignalPoint getSignalPoint() {
		return signalPoint;
	}

	@Override
	public int getRefreshRate() {
		return group.getRefreshRate();
	}

	@Override
	protected void request() {
		// The request asks for the group's whole message, whose arrival updates every signal of
		// the group at once.
		engine.requestSignalGroup(group);
	}

	void update(byte[] data) {
		// The signal point's bit offset fixes where in the message data this signal's value is
		// read.
		update(data, signalPoint.getBitOffset());
	}
}
