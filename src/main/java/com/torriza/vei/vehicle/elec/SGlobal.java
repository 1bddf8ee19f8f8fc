/*
 * Adds to IGlobal the cached value, the outcome of the last read, read and write checks against an
 * Access, and removal of all listeners at once.
 */
package com.torriza.vei.vehicle.elec;

import com.torriza.vei.permission.Access;

/**
 * A global of a live engine: it caches the last value read and knows who may read and write it.
 */
public interface SGlobal extends IGlobal {

	/**
	 * Sets the raw value.
	 *
	 * @return true when the value changed.
	 */
	boolean setValue(Object value);

	/** @return the last value read, without asking the engine. */
	Object getCachedValue();

	boolean isReadError();

	String getReadErrorMessage();

	boolean hasReadAccess(Access permission);

	boolean hasWriteAccess(Access permission);

	void clearListeners();
}
