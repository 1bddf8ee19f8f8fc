/*
 * Keeps a Number with an optional unit. The Number methods return the bare value and ignore the
 * unit. as() converts through the base unit, and toString appends the unit's format text.
 */
package com.torriza.vei.vehicle.uom;

/**
 * A number together with its unit. It is itself a Number, worth the value in its own unit.
 */
public class UnitValue extends Number {

	private static final long serialVersionUID = 1L;

	private final Number value;
	private final IUnit unit;

	public UnitValue(Number value, IUnit unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * Converts the value through the base unit of its dimension. A null unit on either side, or
	 * the same unit, leaves the value as it is.
	 */
	public double as(IUnit target) {
		double v = value.doubleValue();
		if (unit == null || target == null || unit.equals(target)) {
			return v;
		}
		// Suppose this unit has factor 2 and offset 10, and the target has factor 4 and offset 2.
		// Then 3 becomes (6 + 10 - 2) / 4 = 3.5.
		return (v * unit.getFactor() + unit.getOffset() - target.getOffset()) / target.getFactor();
	}

	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public String toString() {
		return unit == null ? value.toString() : value + " " + unit.format();
	}
}
