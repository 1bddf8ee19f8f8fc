/*
 * Ties one item of a PID to its signal group. It asks the engine for the PID when the PID must be
 * requested, and takes the item's bits from the PID's data when that data arrives.
 */
package itec.v.elec.engine.nav.j1708;

import itec.v.elec.Pid;
import itec.v.elec.PidItem;
import itec.v.elec.engine.nav.DataSignal;

/**
 * A signal of a J1708 engine: one item of the data of a PID.
 */
public class J1708Signal extends DataSignal {

	/** Broadcast PIDs come about once a second. */
	private static final int REFRESH_RATE = 1000;

	private final J1708SignalGroup group;
	private final PidItem pidItem;
	private final IJ1708Engine engine;

	public J1708Signal(J1708SignalGroup group, PidItem pidItem, IJ1708Engine engine) {
		super(group, pidItem.getSignal(), engine);
		this.group = group;
		this.pidItem = pidItem;
		this.engine = engine;
	}

	public PidItem getPidItem() {
		return pidItem;
	}

	public Pid getPid() {
		return pidItem.getPid();
	}

	/** @return the length of the value in bits; 0 for text as long as the PID's data */
	public int getLength() {
		return getValueInfo().getLength();
	}

	@Override
	public int getRefreshRate() {
		// On-request PIDs get no refresh rate and are fetched through request, while broadcast
		// PIDs are expected every 1000 ms.
		return group.isOnRequest() ? 0 : REFRESH_RATE;
	}

	@Override
	protected void request() {
		engine.requestPid(group.getId());
	}

	/** Takes the value from the PID's data. */
	public void update(byte[] data) {
		// The item's bit offset is start byte × 8 + start bit, e.g. byte 2, bit 3 gives 19.
		update(data, pidItem.getStartByte() * 8 + pidItem.getStartBit());
	}
}
