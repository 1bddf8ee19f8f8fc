package itec.v.elec.engine.nav.j1708;

import itec.v.elec.Pid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signals an engine sends under one J1708 PID.
 */
public class J1708SignalGroup {

	private final Pid pid;
	private final List<J1708Signal> globals = new CopyOnWriteArrayList<J1708Signal>();
	private volatile long lastRequest;

	public J1708SignalGroup(Pid pid) {
		this.pid = pid;
	}

	/** @return the PID number. */
	public int getId() {
		return pid.getId();
	}

	public Pid getPid() {
		return pid;
	}

	public boolean isOnRequest() {
		return pid.isOnRequest();
	}

	public List<J1708Signal> getGlobals() {
		return globals;
	}

	void add(J1708Signal signal) {
		globals.add(signal);
	}

	/**
	 * Notes a request for the PID.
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
		return "PID " + getId();
	}
}
