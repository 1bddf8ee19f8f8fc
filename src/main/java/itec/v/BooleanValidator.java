/*
 * Converts between a Long raw value and a Boolean display value, mapping null to null in both
 * directions. The other overrides describe the type to callers: its default, text and class types.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An on/off value: raw 0 is false, any other raw value true.
 */
@Entity
public class BooleanValidator extends Validator<Long, Boolean> {

	private static final long serialVersionUID = 1L;

	public BooleanValidator() {
	}

	@Override
	public Boolean rawToDisplay(Long raw) {
		// Raw 5 gives true, but true converts back to 1, so a raw value other than 0 or 1 does not
		// survive a round trip.
		return raw == null ? null : raw.longValue() != 0;
	}

	@Override
	public String rawToDisplayString(Long raw) {
		return raw == null ? null : rawToDisplay(raw).toString();
	}

	@Override
	public Long displayToRaw(Boolean display) {
		return display == null ? null : display ? 1L : 0L;
	}

	@Override
	public boolean isValidDisplayValue(Boolean display) {
		// Any non-null Boolean is valid.
		return display != null;
	}

	@Override
	public StringBuffer appendDisplayString(IValueInfo info, StringBuffer sb) {
		return sb.append("true or false");
	}

	@XmlTransient
	@Override
	public Long getDefaultValue() {
		// The default raw value 0 displays as false.
		return 0L;
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "Boolean";
	}

	@Override
	public Class<Boolean> getDisplayType() {
		return Boolean.class;
	}

	@Override
	public Class<Long> getRawType() {
		return Long.class;
	}

	@Override
	public IValidator.Type getType() {
		return IValidator.Type.BOOLEAN;
	}

	@Override
	public BooleanValidator clone() {
		return (BooleanValidator) super.clone();
	}
}
