/*
 * Pairs a global's validator with its storage type and forwards every conversion and message call
 * to that validator, adding the type handling that Object-typed callers need. toRaw widens other
 * Number classes to Long when the validator's raw type is Long. checkedRaw refuses a raw value of
 * the wrong class before anything is written. Both fields are embedded in the owning global; the
 * validator may be shared through ManyToOne and is saved with the global by cascade. Callers set a
 * validator first: only appendValidationString and the unit getters check for one.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.INumericValidator;
import com.torriza.vei.vehicle.uom.IUnit;
import com.torriza.vei.vehicle.uom.IValueInfo;
import com.torriza.vei.vehicle.uom.MarshalException;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

/**
 * The validator and storage type of a global. Numeric raw values of another Number class are
 * taken as longs, so an Integer read from a packet serves a validator of Long values.
 */
@Embeddable
public class ValueInfo implements IValueInfo, Serializable {

	private static final long serialVersionUID = 1L;

	@ManyToOne(targetEntity = Validator.class, cascade = CascadeType.ALL)
	private Validator<?, ?> validator;

	/**
	 * Stored by constant name, so reordering ValueType's constants does not change stored data.
	 */
	@Enumerated(EnumType.STRING)
	private ValueType configType;

	public ValueInfo() {
	}

	@Override
	public Validator<?, ?> getValidator() {
		return validator;
	}

	public void setValidator(Validator<?, ?> validator) {
		this.validator = validator;
	}

	@Override
	public ValueType getConfigType() {
		return configType;
	}

	public void setConfigType(ValueType configType) {
		this.configType = configType;
	}

	/** @return the length in bits a value takes in a message, or 0 when it has no fixed length. */
	public int getLength() {
		try {
			// Asking without a value gives the fixed width; StringValidator with length 0 gives 0,
			// and a MarshalException also maps to 0.
			return marshalLength(null);
		} catch (MarshalException e) {
			return 0;
		}
	}

	@Override
	public IUnit getDisplayUnit() {
		// Any numeric validator can supply a display unit, but only a RangeValidator has a raw
		// unit.
		return validator instanceof INumericValidator ? ((INumericValidator<?, ?>) validator).getDisplayUnit() : null;
	}

	@Override
	public IUnit getRawUnit() {
		return validator instanceof RangeValidator ? ((RangeValidator) validator).getRawUnit() : null;
	}

	@Override
	public Boolean rawToBoolean(Object raw) {
		Object display = rawToDisplay(raw);
		// Only a validator whose display values are Booleans gives a result; any other, a list
		// included, gives null, which GlobalEditor shows as unchecked.
		return display instanceof Boolean ? (Boolean) display : null;
	}

	@Override
	public Object rawToDisplay(Object raw) {
		// Null is answered before the validator is touched, and other Number classes become Long
		// first.
		return raw == null ? null : v().rawToDisplay(toRaw(raw));
	}

	@Override
	public String rawToDisplayString(Object raw) {
		return raw == null ? null : v().rawToDisplayString(toRaw(raw));
	}

	/** The display string followed by the display unit, if there is one. */
	@Override
	public String rawToDisplayStringWithUnit(Object raw) {
		String s = rawToDisplayString(raw);
		IUnit unit = getDisplayUnit();
		String u = unit == null ? null : unit.format();
		// Example: "8031.88" with a unit formatted as rpm gives "8031.88 rpm"; with no unit, or an
		// empty one, only the number.
		return s == null || u == null || u.length() == 0 ? s : s + " " + u;
	}

	@Override
	public StringBuffer appendValidationString(StringBuffer sb) {
		return validator == null ? sb : validator.appendDisplayString(this, sb);
	}

	@Override
	public int marshalLength(Object raw) throws MarshalException {
		// Null passes through unconverted, so a validator can report a fixed width without a
		// value.
		return v().marshalLength(raw == null ? null : checkedRaw(raw), configType);
	}

	@Override
	public void marshalRaw(Object raw, byte[] buf, int offset) throws MarshalException {
		if (raw == null) {
			throw new MarshalException("No value to write.");
		}
		try {
			v().marshalRaw(checkedRaw(raw), configType, buf, offset);
		} catch (IndexOutOfBoundsException e) {
			throw new MarshalException(raw + " does not fit in a buffer of " + buf.length + " bytes at bit " + offset);
		}
	}

	/** Reads the raw value from buf at the bit offset. */
	public Object unmarshalRaw(byte[] buf, int offset) {
		// The raw value is not converted: the validator decides its class, which is Long for the
		// numeric default.
		return validator.unmarshalRaw(configType, buf, offset);
	}

	@SuppressWarnings("unchecked")
	private Validator<Object, Object> v() {
		return (Validator<Object, Object>) validator;
	}

	private Object toRaw(Object raw) {
		// Example: an Integer 7 for a validator with Long raw values becomes Long 7; a Double
		// loses its fraction.
		if (validator.getRawType() == Long.class && raw instanceof Number && !(raw instanceof Long)) {
			return Long.valueOf(((Number) raw).longValue());
		}
		return raw;
	}

	private Object checkedRaw(Object raw) throws MarshalException {
		Object r = toRaw(raw);
		// Example: a String given to a RangeValidator is refused with a message naming Range and
		// String.
		if (!validator.getRawType().isInstance(r)) {
			throw new MarshalException(validator.getDescription() + " cannot write a " + raw.getClass().getSimpleName());
		}
		return r;
	}
}
