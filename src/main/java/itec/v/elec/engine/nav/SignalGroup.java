/*
 * Collects the signals decoded from one message and throttles requests for that message. Many
 * stale signals of the group then cause one request per period instead of one each.
 */
package itec.v.elec.engine.nav;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signals a module sends together in one message.
 */
public abstract class SignalGroup<S extends DataSignal> {

	/**
	 * Copy-on-write, so iterating the list never fails while signals are being added.
	 */
	private final List<S> globals = new CopyOnWriteArrayList<S>();
	private volatile long lastRequest;

	/** @return the number of the message */
	public abstract int getId();

	/** @return true when the module sends the message only when asked */
	public abstract boolean isOnRequest();

	/** @return the engine's signals in the message */
	public List<S> getGlobals() {
		return globals;
	}

	/**
	 * Called from DataSignal's constructor; the unchecked cast assumes each group is given only
	 * signals of its own type.
	 */
	@SuppressWarnings("unchecked")
	void add(DataSignal signal) {
		globals.add((S) signal);
	}

	/**
	 * Notes a request for the message.
	 *
	 * @return false when it was asked for less than period ms ago
	 */
	synchronized boolean request(long period) {
		long now = System.currentTimeMillis();
		// lastRequest starts at 0, so the first call passes. With period 1000 and the last request
		// at 5000, a call at 5600 returns false and one at 6000 returns true. The method is
		// synchronized, so only one of two racing callers wins.
		if (now - lastRequest < period) {
			return false;
		}
		lastRequest = now;
		return true;
	}
}
