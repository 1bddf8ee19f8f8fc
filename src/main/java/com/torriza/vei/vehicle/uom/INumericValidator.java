/*
 * Adds to IValidator the conversion of raw numbers to a UnitValue in the display unit, and the
 * text naming the raw unit.
 */
package com.torriza.vei.vehicle.uom;

/**
 * A validator whose values are quantities with a unit.
 */
public interface INumericValidator<R, D> extends IValidator<R, D> {

	/** @return the display value of the raw value, in the display unit. */
	UnitValue rawToValue(Number raw);

	IUnit getDisplayUnit();

	/** @return the raw unit with its scaling, for example "0.125 rpm/bit". */
	String getRawUnitString();
}
