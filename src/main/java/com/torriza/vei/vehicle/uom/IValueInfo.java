/*
 * Declares, for each global, its raw storage type, validator, raw and display units,
 * raw-to-display conversions, and how raw values are written into message buffers at bit offsets.
 * ValueType fixes each storage type's width and sign, and derives its range from them.
 */
package com.torriza.vei.vehicle.uom;

/**
 * How the value of a global is stored, checked, shown and written into messages.
 */
public interface IValueInfo {

	/** Storage types of raw values. */
	enum ValueType {
		U8(8, false), S8(8, true), U16(16, false), S16(16, true), U32(32, false), S32(32, true),
		S64(64, true), CHAR(8, false);

		private final int bits;
		private final boolean signed;

		private ValueType(int bits, boolean signed) {
			this.bits = bits;
			this.signed = signed;
		}

		public int getBitWidth() {
			return bits;
		}

		public int getByteWidth() {
			// Every width is a multiple of 8, so the division is exact; U32 gives 4.
			return bits / 8;
		}

		public boolean isSigned() {
			return signed;
		}

		/** @return the smallest raw value this type holds. */
		public double getMinValue() {
			// Signed types start at -2^(bits-1): -128 for S8 and -32768 for S16.
			return signed ? -Math.pow(2, bits - 1) : 0;
		}

		/** @return the largest raw value this type holds. */
		public double getMaxValue() {
			// Signed types end at 2^(bits-1) - 1, so S8 ends at 127. Unsigned types end at 2^bits
			// - 1, so U16 ends at 65535 and CHAR at 255.
			return signed ? Math.pow(2, bits - 1) - 1 : Math.pow(2, bits) - 1;
		}
	}

	IValidator<?, ?> getValidator();

	ValueType getConfigType();

	/** @return the unit values are shown in, or null. */
	IUnit getDisplayUnit();

	/** @return the unit of raw values, or null. */
	IUnit getRawUnit();

	/** @return the raw value as a boolean, or null when the value is not boolean. */
	Boolean rawToBoolean(Object raw);

	Object rawToDisplay(Object raw);

	String rawToDisplayString(Object raw);

	String rawToDisplayStringWithUnit(Object raw);

	/** Appends a description of the values allowed, for example "0 to 100 %". */
	StringBuffer appendValidationString(StringBuffer sb);

	/** @return the length in bits the raw value takes in a message. */
	int marshalLength(Object raw) throws MarshalException;

	/** Writes the raw value into buf starting at the given bit offset. */
	void marshalRaw(Object raw, byte[] buf, int offset) throws MarshalException;
}
