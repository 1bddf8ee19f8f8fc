/*
 * Each unit gives its conversion to its dimension's base unit, and the unit its values are shown
 * in under each system. For example, with factor 2 and offset 10, a value of 3 is 3 * 2 + 10 = 16
 * in the base unit.
 */
package com.torriza.vei.vehicle.uom;

/**
 * A unit of measure. A value v in this unit is v * getFactor() + getOffset() in the base unit of
 * its dimension, so values convert between units of one dimension through the base.
 */
public interface IUnit {

	/** Systems of units a user can choose to see values in. */
	enum UOMSystem {
		METRIC, ENGLISH
	}

	/** @return the text shown after a value, for example "rpm". */
	String format();

	/**
	 * @param system the user's system of units
	 * @return the unit values of this unit are shown in under that system
	 */
	IUnit getDisplayUnit(UOMSystem system);

	/** @return the base-unit value of one of this unit, less the offset. */
	double getFactor();

	/** @return the base-unit value of zero of this unit. */
	double getOffset();
}
