/*
 * Holds static helpers over globals; no instances are made.
 */
package itec.v.elec;

import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.uom.IUnit;

/**
 * Helpers for globals.
 */
public final class SGlobals {

	private SGlobals() {
	}

	/** @return the text of the global's display unit, or "" when it has none. */
	public static String getDisplayUnit(IGlobal global) {
		// A missing value info and a missing display unit both give "" rather than an exception.
		IUnit unit = global.getValueInfo() == null ? null : global.getValueInfo().getDisplayUnit();
		return unit == null ? "" : unit.format();
	}
}
