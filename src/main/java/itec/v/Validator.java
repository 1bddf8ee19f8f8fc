/*
 * Supplies the base of the stored validators: one SINGLE_TABLE hierarchy keyed by a generated id,
 * the conversion methods each subclass fills in, and default bit-level message encoding for
 * numeric raw values. marshalLength, marshalRaw and unmarshalRaw take their width, range and
 * signedness from the IValueInfo.ValueType passed in, which ValueInfo supplies from its config
 * type. putBits and getBits are the inverse pair behind them.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;
import com.torriza.vei.vehicle.uom.MarshalException;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the stored validators: converts between raw values (R) and display values (D), checks
 * display values and writes raw values into message buffers at a bit offset.
 * <p>
 * The message methods here serve validators with numeric raw values: the value takes the bit
 * width of the storage type and is written least significant bit first, the way J1939 and J1708
 * lay out their data. Validators of other raw types override them.
 * </p>
 */
@Entity
@Table(name = "VALIDATOR")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@XmlTransient
public abstract class Validator<R, D> implements IValidator<R, D>, Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero marks a validator that has not been stored yet; clone resets the id to 0.
	 */
	@Id
	@GeneratedValue
	private long id;

	/** Appends a description of the values allowed. */
	public abstract StringBuffer appendDisplayString(IValueInfo info, StringBuffer sb);

	/** @return the raw value of a display value, or null when there is none. */
	public abstract R displayToRaw(D display);

	public abstract R getDefaultValue();

	public abstract String getDescription();

	public abstract Class<D> getDisplayType();

	public abstract Class<R> getRawType();

	public abstract boolean isValidDisplayValue(D display);

	public abstract D rawToDisplay(R raw);

	public abstract String rawToDisplayString(R raw);

	/** @return the number of bits the raw value takes in a message. */
	public int marshalLength(R raw, IValueInfo.ValueType type) throws MarshalException {
		return type.getBitWidth();
	}

	/**
	 * Writes the raw value into buf at the bit offset. A value the storage type cannot hold is
	 * refused.
	 */
	public void marshalRaw(R raw, IValueInfo.ValueType type, byte[] buf, int offset) throws MarshalException {
		// Raw must be a Number here; ValueInfo checks the raw type before calling.
		long value = ((Number) raw).longValue();
		// The limits come from the storage type, so a value out of range is refused instead of
		// having bits cut off.
		if (value < type.getMinValue() || value > type.getMaxValue()) {
			throw new MarshalException(value + " does not fit in " + type);
		}
		putBits(value, buf, offset, type.getBitWidth());
	}

	/** Reads a raw value from buf at the bit offset. */
	@SuppressWarnings("unchecked")
	public R unmarshalRaw(IValueInfo.ValueType type, byte[] buf, int offset) {
		return (R) Long.valueOf(getBits(buf, offset, type.getBitWidth(), type.isSigned()));
	}

	/** Copies everything but the identity, so the copy is stored as a new validator. */
	@SuppressWarnings("unchecked")
	@Override
	public Validator<R, D> clone() {
		try {
			Validator<R, D> v = (Validator<R, D>) super.clone();
			v.id = 0;
			return v;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone cannot throw here.
			throw new Error("Clone failure.", e);
		}
	}

	/** Writes the low bits of value into buf, least significant first, from the bit offset on. */
	protected static void putBits(long value, byte[] buf, int offset, int bits) {
		for (int i = 0; i < bits; i++) {
			int bit = offset + i;
			// Each bit is either set or cleared, so bits of buf outside the field keep their value
			// and earlier content inside it is overwritten. Example: value 5 (binary 101) in 3
			// bits at offset 6 sets bit 6 of byte 0, clears bit 7, and sets bit 0 of byte 1.
			if (((value >>> i) & 1) != 0) {
				buf[bit / 8] |= 1 << (bit % 8);
			} else {
				buf[bit / 8] &= ~(1 << (bit % 8));
			}
		}
	}

	/** Reads bits written by putBits, extending the sign of a signed value. */
	protected static long getBits(byte[] buf, int offset, int bits, boolean signed) {
		long value = 0;
		for (int i = 0; i < bits; i++) {
			int bit = offset + i;
			// Bytes are signed, but the shift and the mask with 1 pick out the single bit.
			if (((buf[bit / 8] >> (bit % 8)) & 1) != 0) {
				value |= 1L << i;
			}
		}
		// Example: 4 signed bits reading 1011 give 11; the top bit is set, so the high bits are
		// filled, giving -5. A 64-bit value already carries its sign.
		if (signed && bits < 64 && ((value >>> (bits - 1)) & 1) != 0) {
			value |= -1L << bits;
		}
		return value;
	}

	@Override
	public String toString() {
		// A validator prints as its description.
		return getDescription();
	}
}
