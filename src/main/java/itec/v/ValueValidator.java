/*
 * Holds one fixed choice of a ListValidator: a raw long and the text shown for it. Matching goes
 * by value in one direction and by text, ignoring case, in the other, and isValidDisplayValue only
 * asks whether the text matches.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One raw value and the text it is shown as, for example 0 shown as "Pass".
 */
@Entity
public class ValueValidator extends Validator<Long, String> {

	private static final long serialVersionUID = 1L;

	@Column(name = "LIST_VALUE")
	private long value;
	private String text;

	public ValueValidator() {
	}

	public ValueValidator(long value, String text) {
		this.value = value;
		this.text = text;
	}

	@XmlAttribute
	public Long getValue() {
		// The primitive field is boxed, so the result is never null.
		return value;
	}

	@XmlAttribute
	public String getText() {
		return text;
	}

	/** @return the text for this validator's value; any other value is shown as its number. */
	@Override
	public String rawToDisplay(Long raw) {
		// raw is unboxed for the comparison, so equal values match even when they are different
		// Long objects.
		return raw == null ? null : raw == value ? text : raw.toString();
	}

	@Override
	public String rawToDisplayString(Long raw) {
		return rawToDisplay(raw);
	}

	/** @return the value when the text matches, ignoring case, otherwise null. */
	@Override
	public Long displayToRaw(String display) {
		// Example: text "Pass" with value 0 gives 0 for "pass" or "PASS", and null for "Fail" or
		// for null.
		return text != null && text.equalsIgnoreCase(display) ? value : null;
	}

	@Override
	public boolean isValidDisplayValue(String display) {
		return displayToRaw(display) != null;
	}

	@Override
	public StringBuffer appendDisplayString(IValueInfo info, StringBuffer sb) {
		return sb.append(text);
	}

	@XmlTransient
	@Override
	public Long getDefaultValue() {
		return value;
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "Value";
	}

	@Override
	public Class<String> getDisplayType() {
		return String.class;
	}

	@Override
	public Class<Long> getRawType() {
		return Long.class;
	}

	@Override
	public IValidator.Type getType() {
		return IValidator.Type.TEXT;
	}

	@Override
	public ValueValidator clone() {
		return (ValueValidator) super.clone();
	}
}
