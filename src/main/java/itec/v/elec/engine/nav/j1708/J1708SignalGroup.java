/*
 * Groups the signals of one PID, taking its number and whether it is sent on request from the Pid;
 * toString gives e.g. "PID 190".
 */
package itec.v.elec.engine.nav.j1708;

import itec.v.elec.Pid;
import itec.v.elec.engine.nav.SignalGroup;

/**
 * The signals an engine sends under one J1708 PID.
 */
public class J1708SignalGroup extends SignalGroup<J1708Signal> {

	private final Pid pid;

	public J1708SignalGroup(Pid pid) {
		this.pid = pid;
	}

	/** @return the PID number. */
	@Override
	public int getId() {
		return pid.getId();
	}

	public Pid getPid() {
		return pid;
	}

	@Override
	public boolean isOnRequest() {
		return pid.isOnRequest();
	}

	@Override
	public String toString() {
		return "PID " + getId();
	}
}
