package itec.v.elec.engine.feature;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.v.elec.engine.EngineFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the event data records an engine keeps: the samples before and after each recorded
 * event and the freeze frame taken at it.
 */
public interface EDRFeature extends EngineFeature {

	/** Given each record as it is read. */
	interface Callback {
		void result(Result result);
	}

	/**
	 * Reads every record, calling back once per record, and returns when all are read.
	 */
	void execute(Callback callback);

	/** @return the deceleration that makes the engine record a hard brake event. */
	SParameter getHardBreakThresholdParameter();

	/**
	 * One record. When it could not be read, error says why and the lists are empty.
	 */
	class Result {
		public final String name;
		public final int pgn;
		public final StringBuilder error = new StringBuilder();
		/** The samples before the event, oldest first; each sample is a list of signals. */
		public final List<List<EDRSignal>> pre = new ArrayList<List<EDRSignal>>();
		/** The samples after the event. */
		public final List<List<EDRSignal>> post = new ArrayList<List<EDRSignal>>();
		/** The values taken at the event. */
		public final List<EDRSignal> freezeframe = new ArrayList<EDRSignal>();

		public Result(String name, int pgn) {
			this.name = name;
			this.pgn = pgn;
		}
	}

	/**
	 * One value of a record: a number, a state, or a state with its number.
	 */
	class EDRSignal {
		public final String name;
		private final Object displayValue;
		private final Object graphableValue;
		private final String unit;

		/** A number. */
		public EDRSignal(String name, double value, String unit) {
			this(name, value, value, unit);
		}

		/** A raw number scaled: value = raw * scale + offset. */
		public EDRSignal(String name, long raw, double offset, double scale, String unit) {
			this(name, raw * scale + offset, unit);
		}

		/** A state shown as text. */
		public EDRSignal(String name, String state, String unit) {
			this(name, state, state, unit);
		}

		/** A state shown as text and graphed as its number. */
		public EDRSignal(String name, String state, long value, String unit) {
			this(name, state, (Object) value, unit);
		}

		private EDRSignal(String name, Object displayValue, Object graphableValue, String unit) {
			this.name = name;
			this.displayValue = displayValue;
			this.graphableValue = graphableValue;
			this.unit = unit;
		}

		public Object getDisplayValue() {
			return displayValue;
		}

		/** @return the value to graph: a number where there is one. */
		public Object getGraphableValue() {
			return graphableValue;
		}

		/** @return the unit, or "" when the value has none. */
		public String getDisplayUnitString() {
			return unit == null ? "" : unit;
		}

		@Override
		public String toString() {
			return name + "=" + displayValue + (unit == null ? "" : " " + unit);
		}
	}

	/**
	 * A state that has no number to graph.
	 */
	class EDRNASignal extends EDRSignal {
		public EDRNASignal(String name, String state, String unit) {
			super(name, state, unit);
		}

		@Override
		public Object getGraphableValue() {
			return "NA";
		}
	}
}
