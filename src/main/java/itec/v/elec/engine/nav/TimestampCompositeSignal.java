/*
 * Builds a read-only text signal that shows a date and time made from six separate engine globals:
 * seconds, minutes, hours, day, month and year. The component globals are passed to the
 * constructor or looked up lazily by id from the engine, then cached. Only the seconds global gets
 * a change listener, so each seconds update runs populateValue, which rebuilds the formatted
 * string or a not-available message. Changing the engine drops the cached globals and the
 * listener, so the next getter call resolves them against the new engine. getValue touches the
 * seconds global first so the listener is in place before the first read.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.uom.INumericValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.util.Messages;
import itec.v.StringValidator;
import itec.v.ValueInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimestampCompositeSignal extends SSignalImpl {

	private static final Messages messages = Messages.getMessages(Resources.class);

	/**
	 * Cached component globals, where null means not yet resolved; each private getter below fills
	 * its own field from the engine on demand.
	 */
	private SGlobal seconds;
	private SGlobal minutes;
	private SGlobal hours;
	private SGlobal days;
	private SGlobal month;
	private SGlobal year;

	/**
	 * Globals given here are used as they are, and any left null are looked up later by id once an
	 * engine is set; only seconds gets the listener because its changes drive every refresh.
	 */
	public TimestampCompositeSignal(SGlobal seconds, SGlobal minutes, SGlobal hours, SGlobal days, SGlobal month,
			SGlobal year) {
		this.seconds = seconds;
		if (seconds != null) {
			seconds.addChangeListener(listener);
		}
		this.minutes = minutes;
		this.hours = hours;
		this.days = days;
		this.month = month;
		this.year = year;
	}

	/**
	 * Leaves all six globals null, so they can only be resolved through the engine after setEngine
	 * has been called.
	 */
	public TimestampCompositeSignal() {
	}

	/**
	 * Field initializers run before any constructor body, so listener is already assigned when the
	 * six-argument constructor registers it.
	 */
	private IGlobal.Listener listener = new IGlobal.Listener() {
		@Override
		public void update(IGlobal global) {
			populateValue();
		}
	};

	protected void populateValue() {
		// A missing global or a missing value on any of the six gives the localized not-available
		// text rather than a partial timestamp.
		if (getSeconds() == null || getSeconds().getValue() == null
				|| getMinutes() == null || getMinutes().getValue() == null
				|| getHours() == null || getHours().getValue() == null
				|| getMonth() == null || getMonth().getValue() == null
				|| getDay() == null || getDay().getValue() == null
				|| getYear() == null || getYear().getValue() == null ) {
			setValue(messages.msg("GlobalRenderer.not_available"));
		} else {
			// Starts from the current instant in UTC, and only six fields are overwritten, so
			// milliseconds keep their current value. Example: raw day 9 (2.25 days) becomes day 3.
			// Raw month 1 becomes Calendar month 0.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
			
			// Calendar is lenient by default, so a value outside a field's range rolls over into
			// the next larger field instead of throwing.
			cal.set(Calendar.SECOND, displayInt(getSeconds()));
			cal.set(Calendar.MINUTE, displayInt(getMinutes()));
			cal.set(Calendar.HOUR_OF_DAY, displayInt(getHours()));
			
			// Day is stored in quarter days.
			cal.set(Calendar.DAY_OF_MONTH, (int)Math.ceil(((Number) getDay().getValue()).intValue()/4.0));
	
			// Month is stored 1-based, Calendar months start at 0.
			cal.set(Calendar.MONTH, ((Number) getMonth().getValue()).intValue() -1);
	
			// Year is stored as an offset from 1985.
			cal.set(Calendar.YEAR, ((Number) getYear().getValue()).intValue() +1985);
	
			// The pattern comes from the message bundle, and the formatter is built without a time
			// zone, so it renders the UTC-built instant in the JVM's default zone.
			setValue(new SimpleDateFormat(messages.msg("Global.DT_FORMAT")).format(cal.getTime()));
		}
	}

	// Converts the raw value of the global into its display unit.
	private int displayInt(SGlobal global) {
		// The global's own validator turns the raw long into a measured value, which is then read
		// in the validator's display unit, so any scaling it defines applies to seconds, minutes
		// and hours.
		@SuppressWarnings("unchecked")
		INumericValidator<Long, ?> nv = (INumericValidator<Long, ?>) global
				.getValueInfo().getValidator();
		return (int) nv.rawToValue(((Number) global.getValue()).longValue()).as(
				nv.getDisplayUnit());
	}

	/**
	 * Source of the component globals; while it is null the getters return only globals that came
	 * through the constructor.
	 */
	private ITorrizaEngine engine;

	public ITorrizaEngine getEngine() {
		return engine;
	}

	public void setEngine(ITorrizaEngine engine) {
		// Setting the same engine again does nothing, so the cached globals and the listener
		// survive repeated calls. Otherwise the listener is removed before seconds is cleared, so
		// the old global stops triggering refreshes.
		if (this.engine != engine) {
			this.engine = engine;
			if (seconds != null) {
				seconds.removeChangeListener(listener);
			}
			seconds = null;
			minutes = null;
			hours = null;
			days = null;
			month = null;
			year = null;
		}
	}

	@Override
	public int getRefreshRate() {
		return 1000;
	}

	/**
	 * Never reports a timeout, and isReadError below never reports a read error; missing
	 * components show up as the not-available text instead.
	 */
	@Override
	public boolean isTimedout() {
		return false;
	}

	@Override
	public String getAbbreviation() {
		return messages.msg("TimestampCompositeSignal.abbreviation");
	}

	@Override
	public String getDescription() {
		return messages.msg("TimestampCompositeSignal.description");
	}

	@Override
	public int getId() {
		return -40;
	}

	@Override
	public String getName() {
		return messages.msg("TimestampCompositeSignal.name");
	}

	@Override
	public boolean isReadError() {
		return false;
	}

	/**
	 * One instance shared by every signal of this class; populateValue only ever stores strings,
	 * hence the CHAR type and a string validator.
	 */
	private static final ValueInfo valueInfo = new ValueInfo();

	static {
		valueInfo.setConfigType(IValueInfo.ValueType.CHAR);
		valueInfo.setValidator(new StringValidator());
	}

	@Override
	public ValueInfo getValueInfo() {
		return valueInfo;
	}

	/**
	 * Only this getter attaches the listener when it resolves its global, since seconds alone
	 * drives the refresh.
	 */
	private SGlobal getSeconds() {
		if (seconds == null && getEngine() != null) {
			seconds = engine.getSSignalById(959);
			if (seconds != null) {
				seconds.addChangeListener(listener);
			}
		}
		return seconds;
	}

	/**
	 * Same lazy lookup as getSeconds but without a listener; a null result is looked up again on
	 * the next call while an engine is set.
	 */
	private SGlobal getMinutes() {
		if (minutes == null && getEngine() != null) {
			minutes = engine.getSSignalById(960);
		}
		return minutes;
	}

	private SGlobal getHours() {
		if (hours == null && getEngine() != null) {
			hours = engine.getSSignalById(961);
		}
		return hours;
	}

	private SGlobal getDay() {
		if (days == null && getEngine() != null) {
			days = engine.getSSignalById(962);
		}
		return days;
	}

	private SGlobal getMonth() {
		if (month == null && getEngine() != null) {
			month = engine.getSSignalById(963);
		}
		return month;
	}

	private SGlobal getYear() {
		if (year == null && getEngine() != null) {
			year = engine.getSSignalById(964);
		}
		return year;
	}

	@Override
	public Object getValue() {
		if (getSeconds() != null) {
			getSeconds().getValue(); // cause the value to be initialized if not
										// already (otherwise listener will not
										// be added until UI requests value)
		}
		return super.getValue();
	}

	/**
	 * Registers this signal with the engine as watched on request while watched and removes it
	 * otherwise; an engine must already be set, because getEngine() is used without a null check.
	 */
	@Override
	public void setWatched(Object watcher, boolean watched) {
		super.setWatched(watcher, watched);

		if (watched) {
			getEngine().addWatchedOnRequestSSignal(this);
		} else {
			getEngine().removeWatchedOnRequestSSignal(this);
		}
	}
}
