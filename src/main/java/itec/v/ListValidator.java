/*
 * Maps raw longs to display text for a global that has a fixed set of choices, which may be mixed
 * with numeric ranges. Both directions walk subValidators in stored order and return the first
 * match, so that order decides which choice wins when two fit one value; @OrderColumn keeps the
 * order through storage. isValidDisplayValue only asks whether displayToRaw succeeds, and
 * GlobalEditor builds its combo box from the same list.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A choice among values. Each sub-validator is either a ValueValidator naming one raw value, or a
 * numeric validator whose valid values the list also accepts. The first that fits a value wins.
 */
@Entity
public class ListValidator extends Validator<Long, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * The list owns its sub-validators: cascade ALL stores and deletes them with it, and clone
	 * copies each one.
	 */
	@OneToMany(targetEntity = Validator.class, cascade = CascadeType.ALL)
	@JoinTable(name = "LISTVALIDATOR_SUBVALIDATORS")
	@OrderColumn
	private List<Validator<?, ?>> subValidators = new ArrayList<Validator<?, ?>>();

	public ListValidator() {
	}

	@XmlTransient
	public List<Validator<?, ?>> getValidators() {
		return subValidators;
	}

	public void addValidator(Validator<?, ?> validator) {
		subValidators.add(validator);
	}

	/** @return the text of the matching choice, or the number when none matches. */
	@Override
	public String rawToDisplay(Long raw) {
		if (raw == null) {
			return null;
		}
		// Example: choices 0 "Off" and 1 "On" plus a range 2 to 10. Raw 1 gives "On", raw 5 misses
		// both choices and shows as the range's formatted number, and raw 20 fits nothing, so it
		// shows as "20".
		for (Validator<?, ?> v : subValidators) {
			if (v instanceof ValueValidator) {
				if (((ValueValidator) v).getValue() == raw.longValue()) {
					return ((ValueValidator) v).getText();
				}
			} else if (v instanceof RangeValidator && ((RangeValidator) v).isValidDisplayValue(((RangeValidator) v).rawToDisplay(raw))) {
				return ((RangeValidator) v).rawToDisplayString(raw);
			}
		}
		return raw.toString();
	}

	@Override
	public String rawToDisplayString(Long raw) {
		return rawToDisplay(raw);
	}

	/** @return the raw value of a choice's text (ignoring case), or of a number a range accepts. */
	@Override
	public Long displayToRaw(String display) {
		if (display == null) {
			return null;
		}
		for (Validator<?, ?> v : subValidators) {
			if (v instanceof ValueValidator) {
				Long raw = ((ValueValidator) v).displayToRaw(display);
				if (raw != null) {
					return raw;
				}
			} else if (v instanceof RangeValidator) {
				try {
					// Each range parses the text again; text that is not a number skips every
					// range and can only match a fixed choice.
					Double d = Double.valueOf(display.trim());
					if (((RangeValidator) v).isValidDisplayValue(d)) {
						return ((RangeValidator) v).displayToRaw(d);
					}
				} catch (NumberFormatException e) {
					// not a number; try the other choices
				}
			}
		}
		// Null means refused; isValidDisplayValue and GlobalEditor both rely on it.
		return null;
	}

	@Override
	public boolean isValidDisplayValue(String display) {
		return displayToRaw(display) != null;
	}

	/** The choices, separated by commas. */
	@Override
	public StringBuffer appendDisplayString(IValueInfo info, StringBuffer sb) {
		for (int i = 0; i < subValidators.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			subValidators.get(i).appendDisplayString(info, sb);
		}
		return sb;
	}

	@XmlTransient
	@Override
	public Long getDefaultValue() {
		// The first fixed choice is the default; a list that is empty or holds only ranges falls
		// back to 0.
		for (Validator<?, ?> v : subValidators) {
			if (v instanceof ValueValidator) {
				return ((ValueValidator) v).getValue();
			}
		}
		return 0L;
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "List";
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
		return IValidator.Type.LIST;
	}

	/** The copy holds copies of the sub-validators. */
	@Override
	public ListValidator clone() {
		ListValidator l = (ListValidator) super.clone();
		// super.clone copies only the reference to the list, so without a new list the copy and
		// the original would share the same sub-validators.
		l.subValidators = new ArrayList<Validator<?, ?>>();
		for (Validator<?, ?> v : subValidators) {
			l.subValidators.add(v.clone());
		}
		return l;
	}
}
