package itec.v.elec.engine.nav.j1708;

import itec.v.ValueInfo;
import itec.v.elec.Pid;
import itec.v.elec.PidItem;
import itec.v.elec.engine.nav.SSignalImpl;

import java.util.Arrays;

/**
 * A signal of a J1708 engine: one item of the data of a PID.
 */
public class J1708Signal extends SSignalImpl {

	/** Broadcast PIDs come about once a second; one not heard for 3 s has timed out. */
	private static final int REFRESH_RATE = 1000, TIMEOUT = 3000;
	/** How often a PID sent on request is asked for while its signals are read, in ms. */
	private static final int REQUEST_PERIOD = 1000;

	private final J1708SignalGroup group;
	private final PidItem pidItem;
	private final IJ1708Engine engine;
	private volatile long lastUpdate;

	public J1708Signal(J1708SignalGroup group, PidItem pidItem, IJ1708Engine engine) {
		this.group = group;
		this.pidItem = pidItem;
		this.engine = engine;
		setSourceAddress(engine.getAddress());
		group.add(this);
	}

	public PidItem getPidItem() {
		return pidItem;
	}

	public Pid getPid() {
		return pidItem.getPid();
	}

	/** @return 100000 + PID * 100 for the first item of a PID. */
	@Override
	public int getId() {
		return pidItem.getSignal().getId();
	}

	@Override
	public String getName() {
		return pidItem.getSignal().getName();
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
		return pidItem.getSignal().getValueInfo();
	}

	/** @return the length of the value in bits; 0 for text as long as the PID's data */
	public int getLength() {
		return getValueInfo().getLength();
	}

	@Override
	public int getRefreshRate() {
		return group.isOnRequest() ? 0 : REFRESH_RATE;
	}

	@Override
	public boolean isTimedout() {
		return !group.isOnRequest() && System.currentTimeMillis() - lastUpdate > TIMEOUT;
	}

	/**
	 * @return the value; a PID sent only on request is asked for again when it is older than a
	 *         second
	 */
	@Override
	public Object getValue() {
		if (group.isOnRequest() && System.currentTimeMillis() - lastUpdate > REQUEST_PERIOD && engine.getBus() != null
				&& group.request(REQUEST_PERIOD)) {
			engine.requestPid(group.getId());
		}
		return super.getValue();
	}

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

	/**
	 * Takes the value from the PID's data. Numbers need all their bits; text shorter than its
	 * field is read as if filled out with zeros.
	 */
	public void update(byte[] data) {
		ValueInfo valueInfo = getValueInfo();
		int offset = pidItem.getStartByte() * 8 + pidItem.getStartBit();
		int bits = offset + getLength();
		if (data.length * 8 < bits) {
			if (!(valueInfo.getValidator().getRawType() == String.class)) {
				return;
			}
			data = Arrays.copyOf(data, (bits + 7) / 8);
		}
		lastUpdate = System.currentTimeMillis();
		setValue(valueInfo.unmarshalRaw(data, offset));
	}
}
