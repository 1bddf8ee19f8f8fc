/*
 * Converts between a raw integer count and a scaled double in display units, with display = raw *
 * resolution + offset and raw = round((display - offset) / resolution). Validity is checked only
 * on the display side, against min and max inclusive, so callers convert a raw value first, as
 * ListValidator does. Display strings, the range description and roundRaw all use decimals(),
 * which takes the digits that resolution and offset need and caps them at the static maximum.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.INumericValidator;
import com.torriza.vei.vehicle.uom.IUnit;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;
import com.torriza.vei.vehicle.uom.UnitValue;

import itec.denim.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A scaled quantity: display = raw * resolution + offset, valid from min to max (display units).
 */
@Entity
public class RangeValidator extends Validator<Long, Double> implements INumericValidator<Long, Double> {

	private static final long serialVersionUID = 1L;

	/** The most decimals any display string shows; the engine in use decides it. */
	private static volatile int maxDigitsRightOfDecimal = 2;

	public static void setMaxDigitsRightOfDecimal(int digits) {
		maxDigitsRightOfDecimal = digits;
	}

	private double min;
	private double max;
	/**
	 * Starts at 1, so a new range maps raw to display one to one.
	 */
	private double resolution = 1.0;
	@Column(name = "RANGE_OFFSET")
	private double offset;
	@ManyToOne(targetEntity = Unit.class)
	private IUnit displayUnit;
	@ManyToOne(targetEntity = Unit.class)
	private IUnit rawUnit;

	public RangeValidator() {
	}

	@XmlAttribute
	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	@XmlAttribute
	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	@XmlAttribute
	public double getResolution() {
		return resolution;
	}

	public void setResolution(double resolution) {
		this.resolution = resolution;
	}

	@XmlAttribute
	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	@XmlTransient
	@Override
	public IUnit getDisplayUnit() {
		return displayUnit;
	}

	public void setDisplayUnit(IUnit displayUnit) {
		this.displayUnit = displayUnit;
	}

	@XmlTransient
	public IUnit getRawUnit() {
		return rawUnit;
	}

	public void setRawUnit(IUnit rawUnit) {
		this.rawUnit = rawUnit;
	}

	@Override
	public Double rawToDisplay(Long raw) {
		// Example: resolution 0.125 and offset 0 turn raw 64255 into 8031.875.
		return raw == null ? null : raw * resolution + offset;
	}

	@Override
	public Long displayToRaw(Double display) {
		// Math.round takes the nearest long, rounding halves up: with resolution 0.125, display
		// 100.06 gives 800.48, so raw 800.
		return display == null ? null : Math.round((display - offset) / resolution);
	}

	/** Shows as many decimals as the resolution and offset need, up to the current maximum. */
	@Override
	public String rawToDisplayString(Long raw) {
		// Example: resolution 0.125 needs 3 decimals, capped at 2 by default, so raw 64255 shows
		// as "8031.88".
		return raw == null ? null : format(rawToDisplay(raw));
	}

	@Override
	public boolean isValidDisplayValue(Double display) {
		return display != null && min <= display && display <= max;
	}

	/** @return the raw value whose display value is this one's, rounded as it is shown. */
	public long roundRaw(long raw) {
		// Example: resolution 0.001, offset 0 and a maximum of 2 decimals: raw 5 is 0.005, shown
		// as 0.01, so roundRaw returns 10.
		return displayToRaw(BigDecimal.valueOf(rawToDisplay(raw)).setScale(decimals(), RoundingMode.HALF_UP).doubleValue());
	}

	@Override
	public UnitValue rawToValue(Number raw) {
		// The value goes through longValue, so a fractional Number loses its fraction before
		// scaling.
		return new UnitValue(rawToDisplay(raw.longValue()), displayUnit);
	}

	@Override
	public String getRawUnitString() {
		String unit = rawUnit == null ? "" : rawUnit.format();
		// With resolution 1 only the raw unit is given; with 0.125 and a unit formatted as rpm the
		// result is "0.125 rpm/bit".
		return resolution == 1.0 ? unit : BigDecimal.valueOf(resolution).stripTrailingZeros().toPlainString() + " " + unit + "/bit";
	}

	/** For example "0 to 8031.88 rpm". */
	@Override
	public StringBuffer appendDisplayString(IValueInfo info, StringBuffer sb) {
		sb.append(format(min)).append(" to ").append(format(max));
		// A unit whose format is empty adds no trailing space.
		if (displayUnit != null && displayUnit.format().length() > 0) {
			sb.append(' ').append(displayUnit.format());
		}
		return sb;
	}

	@XmlTransient
	@Override
	public Long getDefaultValue() {
		// The default is the raw value of min, so a new value starts at the low end of the range.
		return displayToRaw(min);
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "Range";
	}

	@Override
	public Class<Double> getDisplayType() {
		return Double.class;
	}

	@Override
	public Class<Long> getRawType() {
		return Long.class;
	}

	@Override
	public IValidator.Type getType() {
		return IValidator.Type.NUMERIC;
	}

	@Override
	public RangeValidator clone() {
		return (RangeValidator) super.clone();
	}

	private int decimals() {
		// stripTrailingZeros gives 1.0 a scale of 0 and 0.5 a scale of 1. A resolution such as 10
		// gets a negative scale, which the outer max with 0 turns into no decimals.
		int scale = Math.max(BigDecimal.valueOf(resolution).stripTrailingZeros().scale(),
				BigDecimal.valueOf(offset).stripTrailingZeros().scale());
		return Math.max(0, Math.min(scale, maxDigitsRightOfDecimal));
	}

	private String format(double display) {
		return BigDecimal.valueOf(display).setScale(decimals(), RoundingMode.HALF_UP).toPlainString();
	}
}
