/*
 * Gets and sets the fixed length the validator checks values against.
 */
package com.torriza.vei.vehicle.uom;

/**
 * A validator for values of a fixed length.
 */
public interface ILengthValidator {

	/** @return the length of a value, in the validator's own units (bytes or characters). */
	int getLength();

	void setLength(int length);
}
