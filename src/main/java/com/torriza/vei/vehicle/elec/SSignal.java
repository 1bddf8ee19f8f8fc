/*
 * Adds to SGlobal the sender's address and sub id, the refresh period and timeout, min and max
 * statistics, and watchers that keep the value current.
 */
package com.torriza.vei.vehicle.elec;

/**
 * A global the engine broadcasts or answers on request.
 */
public interface SSignal extends SGlobal {

	int getSourceAddress();

	int getSubId();

	/** @return the refresh period in milliseconds. */
	int getRefreshRate();

	/** @return true when the signal has not been heard for longer than expected. */
	boolean isTimedout();

	Long getMinimum();

	Long getMaximum();

	/** Restarts the statistics from the current value. */
	void reset();

	/** Adds or removes a watcher; a watched signal is kept up to date. */
	void setWatched(Object watcher, boolean watched);
}
