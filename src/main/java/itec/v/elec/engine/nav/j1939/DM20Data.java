/*
 * Parses a DM20 answer packet into its two header counts and a set of per-monitor entries, ordered
 * and deduplicated by SPN. The constructor does all the decoding. The nested DM20SystemData holds
 * one entry and works out its ratio on demand.
 */
package itec.v.elec.engine.nav.j1939;

import itec.util.adapter.Packet;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A DM20 answer: how often the on-board monitors ran (numerator) against how often their
 * conditions were met (denominator). The message holds the ignition cycle count (bytes 0-1), the
 * count of monitoring conditions encountered (bytes 2-3), then 7 bytes for each monitor: its SPN
 * in 3 bytes, the numerator and the denominator in 2 each.
 */
public class DM20Data {

	/** A 2-byte value the module does not know. */
	private static final int NOT_AVAILABLE = 0xFFFF;
	private static final int ENTRY_LENGTH = 7;

	private final int ignitionCycleCount;
	private final int conditionsEncounteredCount;
	private final SortedSet<DM20SystemData> monitoredSystemsData = new TreeSet<DM20SystemData>();

	public DM20Data(Packet packet) {
		ignitionCycleCount = packet.get16(0);
		conditionsEncounteredCount = packet.get16(2);
		// Only whole 7-byte entries are read, and any shorter tail is dropped. For a 25-byte
		// packet, entries start at 4, 11 and 18, and the loop stops there because 25 + 7 exceeds
		// 25.
		for (int i = 4; i + ENTRY_LENGTH <= packet.getLength(); i += ENTRY_LENGTH) {
			// The SPN keeps the low 19 bits of its 3-byte field. The set compares entries by SPN,
			// so a later entry whose SPN is already present is not added and the first one stays.
			monitoredSystemsData.add(new DM20SystemData(packet.get24(i) & 0x7FFFF, value(packet.get16(i + 3)),
					value(packet.get16(i + 5))));
		}
	}

	/**
	 * Only 0xFFFF becomes null, so an unknown count can be told apart from a real one; 0 and every
	 * other raw value are kept.
	 */
	private static Integer value(int raw) {
		return raw == NOT_AVAILABLE ? null : raw;
	}

	public int getIgnitionCycleCount() {
		return ignitionCycleCount;
	}

	public int getConditionsEncounteredCount() {
		return conditionsEncounteredCount;
	}

	/** @return the monitors, by SPN */
	public SortedSet<DM20SystemData> getMonitoredSystemsData() {
		return Collections.unmodifiableSortedSet(monitoredSystemsData);
	}

	/**
	 * One monitor's counts; a count the module does not know is null.
	 */
	public static class DM20SystemData implements Comparable<DM20SystemData> {
		private final int spn;
		private final Integer numerator;
		private final Integer denominator;

		DM20SystemData(int spn, Integer numerator, Integer denominator) {
			this.spn = spn;
			this.numerator = numerator;
			this.denominator = denominator;
		}

		public int getSpn() {
			return spn;
		}

		public Integer getNumerator() {
			return numerator;
		}

		public Integer getDenominator() {
			return denominator;
		}

		/** @return numerator / denominator, or null when either is unknown or the denominator is 0 */
		public Double getRatio() {
			// Example: numerator 3 and denominator 4 give 0.75. A 0 denominator gives null rather
			// than infinity or NaN.
			return numerator == null || denominator == null || denominator == 0 ? null
					: numerator.doubleValue() / denominator;
		}

		@Override
		public int compareTo(DM20SystemData o) {
			return Integer.compare(spn, o.spn);
		}

		@Override
		public boolean equals(Object o) {
			// Equality and the hash use only the SPN, matching compareTo, so two entries for one
			// monitor with different counts are equal.
			return o instanceof DM20SystemData && ((DM20SystemData) o).spn == spn;
		}

		@Override
		public int hashCode() {
			return spn;
		}
	}
}
