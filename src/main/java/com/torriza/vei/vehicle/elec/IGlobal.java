/*
 * Describes a named module value: its id, texts, optional group and raw value. Its IValueInfo
 * tells how the value is shown, and listeners added to it hear of changes through update.
 */
package com.torriza.vei.vehicle.elec;

import com.torriza.vei.vehicle.uom.IValueInfo;

/**
 * A named value of a vehicle module.
 */
public interface IGlobal {

	/** Told when a global changes. */
	interface Listener {
		void update(IGlobal global);
	}

	int getId();

	String getName();

	String getAbbreviation();

	String getDescription();

	/** @return the group the global is listed under, or null. */
	String getGroup();

	/** @return the raw value, or null while it is not known. */
	Object getValue();

	IValueInfo getValueInfo();

	void addChangeListener(Listener listener);

	void removeChangeListener(Listener listener);
}
