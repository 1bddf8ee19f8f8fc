/*
 * Adds to SGlobal the read-only and write-only limits, the dirty flag between setting and
 * programming, reset and default values, and the levels needed to read and write.
 */
package com.torriza.vei.vehicle.elec;

import com.torriza.vei.permission.AccessLevel;

/**
 * A programmable setting of an engine module.
 */
public interface SParameter extends SGlobal {

	boolean isReadOnly();

	boolean isWriteOnly();

	/** @return true when the value was set but not yet programmed. */
	boolean isDirty();

	void resetDirty();

	boolean isResettable();

	/** @return the value read again from the engine rather than the cached one. */
	Object getFreshValue();

	Object getDefaultValue();

	AccessLevel getReadAccessLevel();

	AccessLevel getWriteAccessLevel();
}
