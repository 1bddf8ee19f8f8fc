/*
 * Holds one signal's value as decoded from a group message, with its id, name and value format
 * taken from its definition. The constructor registers the signal with its group, so all signals
 * of one message share the group's request throttle. A broadcast signal is judged by how long ago
 * update last decoded it. An on-request signal never times out; instead getValue asks for it, and
 * the engine's refresh timer calls getValue every period for watched ones.
 */
package itec.v.elec.engine.nav;

import itec.v.ValueInfo;
import itec.v.elec.DSignal;

import java.util.Arrays;

/**
 * A signal of an engine's definition, sent by the module in a message with others. One the
 * module sends only on request is asked for when it is read and older than a second, and kept
 * asked for while it is watched.
 */
public abstract class DataSignal extends SSignalImpl {

	/** A broadcast signal not heard for this many refresh periods has timed out. */
	private static final int TIMEOUT_PERIODS = 3;
	/**
	 * Age in ms after which an on-request signal is asked for again; it is also the least gap
	 * between two requests for its group.
	 */
	private static final int REQUEST_PERIOD = 1000;

	private final SignalGroup<?> group;
	private final DSignal definition;
	private final ITorrizaEngine engine;
	/**
	 * Set only when update decodes a value. It starts at 0, so a broadcast signal that was never
	 * updated counts as timed out at once.
	 */
	private volatile long lastUpdate;

	protected DataSignal(SignalGroup<?> group, DSignal definition, ITorrizaEngine engine) {
		this.group = group;
		this.definition = definition;
		this.engine = engine;
		setSourceAddress(engine.getAddress());
		group.add(this);
	}

	/** Asks the module for the signal's message. */
	protected abstract void request();

	@Override
	public int getId() {
		return definition.getId();
	}

	@Override
	public String getName() {
		return definition.getName();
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
		return definition.getValueInfo();
	}

	@Override
	public boolean isTimedout() {
		// For example, a refresh rate of 500 ms times out after more than 1500 ms without a
		// decoded message; the long cast keeps the product in long arithmetic.
		return !group.isOnRequest() && System.currentTimeMillis() - lastUpdate > TIMEOUT_PERIODS * (long) getRefreshRate();
	}

	@Override
	public Object getValue() {
		// The group's throttle is checked last, so it notes only a request that will really be
		// sent. If another signal of the same message asked within the period, this call just
		// returns the cached value.
		if (group.isOnRequest() && System.currentTimeMillis() - lastUpdate > REQUEST_PERIOD && engine.getBus() != null
				&& group.request(REQUEST_PERIOD)) {
			request();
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
	 * Takes the value from a message's data at the bit offset. Numbers need all their bits; text
	 * shorter than its field is read as if filled out with zeros.
	 */
	protected void update(byte[] data, int bitOffset) {
		ValueInfo valueInfo = getValueInfo();
		int bits = bitOffset + valueInfo.getLength();
		// For example, offset 8 and length 32 need 40 bits but 4 bytes give 32. A number is then
		// dropped, leaving the value and lastUpdate unchanged; text is zero-padded to (40 + 7) / 8
		// = 5 bytes.
		if (data.length * 8 < bits) {
			if (valueInfo.getValidator().getRawType() != String.class) {
				return;
			}
			data = Arrays.copyOf(data, (bits + 7) / 8);
		}
		lastUpdate = System.currentTimeMillis();
		setValue(valueInfo.unmarshalRaw(data, bitOffset));
	}
}
