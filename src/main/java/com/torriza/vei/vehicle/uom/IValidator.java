/*
 * Declares the kind of editor and renderer a global's values need.
 */
package com.torriza.vei.vehicle.uom;

/**
 * Checks and converts the values of a global: R is the raw (engine) type, D the display type.
 */
public interface IValidator<R, D> {

	/** The kind of editor and renderer a value needs. */
	enum Type {
		TEXT, NUMERIC, BOOLEAN, LIST
	}

	Type getType();
}
