package itec.v.elec.engine.nav.j1939;

import itec.v.ValueInfo;
import itec.v.elec.SignalPoint;
import itec.v.elec.engine.nav.SSignalImpl;

/**
 * A signal of a J1939 engine, at its place in a message of its group.
 */
public class J1939Signal extends SSignalImpl {

	/** A signal not heard for this many refresh periods has timed out. */
	private static final int TIMEOUT_PERIODS = 3;
	/** How often a message sent on request is asked for while its signals are read, in ms. */
	private static final int REQUEST_PERIOD = 1000;

	private final J1939SignalGroup group;
	private final SignalPoint signalPoint;
	private final J1939EngineImpl engine;
	private volatile long lastUpdate;

	public J1939Signal(J1939SignalGroup group, SignalPoint signalPoint, J1939EngineImpl engine) {
		this.group = group;
		this.signalPoint = signalPoint;
		this.engine = engine;
		setSourceAddress(engine.getAddress());
		group.add(this);
	}

	public SignalPoint getSignalPoint() {
		return signalPoint;
	}

	public J1939SignalGroup getSignalGroup() {
		return group;
	}

	/** @return the SPN. */
	@Override
	public int getId() {
		return signalPoint.getSignal().getId();
	}

	@Override
	public String getName() {
		return signalPoint.getSignal().getName();
	}

	@Override
	public String getAbbreviation() {
		return getName();
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public ValueInfo getValueInfo() {
		return signalPoint.getSignal().getValueInfo();
	}

	@Override
	public int getRefreshRate() {
		return group.getRefreshRate();
	}

	/** A broadcast signal times out when it is not heard for three periods. */
	@Override
	public boolean isTimedout() {
		return !group.isOnRequest() && System.currentTimeMillis() - lastUpdate > TIMEOUT_PERIODS * (long) getRefreshRate();
	}

	/**
	 * @return the value; a signal sent only on request is asked for again when it is older than a
	 *         second
	 */
	@Override
	public Object getValue() {
		if (group.isOnRequest() && System.currentTimeMillis() - lastUpdate > REQUEST_PERIOD) {
			engine.requestSignalGroup(group, REQUEST_PERIOD);
		}
		return super.getValue();
	}

	/** A watched signal sent only on request is asked for while it is watched. */
	@Override
	public void setWatched(Object watcher, boolean watched) {
		super.setWatched(watcher, watched);
		if (group.isOnRequest()) {
			if (isWatched()) {
				engine.addWatchedOnRequestSSignal(this);
			} else {
				engine.removeWatchedOnRequestSSignal(this);
			}
		}
	}

	/** Takes the value from the data of a message; data too short to hold it is ignored. */
	void update(byte[] data) {
		ValueInfo valueInfo = getValueInfo();
		if (data.length * 8 < signalPoint.getBitOffset() + valueInfo.getLength()) {
			return;
		}
		lastUpdate = System.currentTimeMillis();
		setValue(valueInfo.unmarshalRaw(data, signalPoint.getBitOffset()));
	}
}
