/*
 * Turns a raw count into an h:mm:ss string by multiplying it by resolution. The way back parses
 * the string, divides by resolution and rounds. isValidDisplayValue only checks whether that
 * parsing succeeds. resolution is stored in SECONDS_PER_COUNT and exposed as an XML attribute.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A duration, counted in steps of resolution seconds and shown as hours:minutes:seconds.
 */
@Entity
public class ElapsedTimeValidator extends Validator<Long, String> {

	private static final long serialVersionUID = 1L;

	@Column(name = "SECONDS_PER_COUNT")
	private double resolution = 1.0;

	public ElapsedTimeValidator() {
	}

	/** @return the seconds one raw count stands for. */
	@XmlAttribute
	public double getResolution() {
		return resolution;
	}

	public void setResolution(double resolution) {
		this.resolution = resolution;
	}

	/** For example raw 3725 at 1 s a count gives "1:02:05". */
	@Override
	public String rawToDisplay(Long raw) {
		if (raw == null) {
			return null;
		}
		// Rounds to whole seconds, for example raw 100 at 0.5 gives 50 s, shown as "0:00:50".
		// Hours have no upper bound, so 90000 s shows as "25:00:00".
		long s = Math.round(raw * resolution);
		return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	@Override
	public String rawToDisplayString(Long raw) {
		return rawToDisplay(raw);
	}

	/**
	 * Reads hours:minutes:seconds, minutes:seconds or seconds; every field after the first must be
	 * below 60.
	 *
	 * @return the raw count, or null when the text is not such a time
	 */
	@Override
	public Long displayToRaw(String display) {
		if (display == null) {
			return null;
		}
		// A limit of -1 keeps empty fields, so "1:" fails instead of being read as "1", and an
		// empty string gives one empty field, which fails too.
		String[] fields = display.trim().split(":", -1);
		if (fields.length > 3) {
			return null;
		}
		long seconds = 0;
		for (int i = 0; i < fields.length; i++) {
			long f;
			try {
				f = Long.parseLong(fields[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			// The first field has no upper bound, so "90:00" is read as 90 minutes, 5400 s. A
			// leading minus in any field is rejected.
			if (f < 0 || (i > 0 && f >= 60)) {
				return null;
			}
			// Horner-style, "1:02:05" accumulates 1, then 62, then 3725.
			seconds = seconds * 60 + f;
		}
		// Converts seconds to counts, for example 3725 s at 0.5 s a count gives 7450.
		return Math.round(seconds / resolution);
	}

	@Override
	public boolean isValidDisplayValue(String display) {
		return displayToRaw(display) != null;
	}

	@Override
	public StringBuffer appendDisplayString(IValueInfo info, StringBuffer sb) {
		return sb.append("hours:minutes:seconds");
	}

	@XmlTransient
	@Override
	public Long getDefaultValue() {
		return 0L;
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "ElapsedTime";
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
		// Reported as TEXT because the display value is a string.
		return IValidator.Type.TEXT;
	}

	@Override
	public ElapsedTimeValidator clone() {
		return (ElapsedTimeValidator) super.clone();
	}
}
