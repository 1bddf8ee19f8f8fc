/*
 * Lookup table from SPN and FMI pairs to descriptions. It is filled once by the static block, and
 * every entry uses FMI 0. It is read only through getSpnFmi and spnFMIExists, which both pack the
 * pair with key exactly as add does.
 */
package itec.blue;

import java.util.HashMap;
import java.util.Map;

/**
 * The SPN and FMI pairs that diagnostic messages use to name what is not a fault, such as the
 * monitors whose performance ratios DM20 reports, and their descriptions.
 */
public class DMFauxSPNs {

	/** A named SPN and FMI pair. */
	public static class DMFauxSPN {
		private final String description;

		DMFauxSPN(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Keyed by the packed pair from key. It is written only during class initialisation and only
	 * read afterwards.
	 */
	private static final Map<Long, DMFauxSPN> spns = new HashMap<Long, DMFauxSPN>();

	static {
		add(3050, 0, "Catalyst Bank 1 System Monitor");
		add(3051, 0, "Catalyst Bank 2 System Monitor");
		add(3052, 0, "Exhaust Gas Sensor Bank 1 Monitor");
		add(3053, 0, "Exhaust Gas Sensor Bank 2 Monitor");
		add(3054, 0, "Evaporative System Monitor");
		add(3055, 0, "EGR System Monitor");
		add(3056, 0, "Secondary Air System Monitor");
		add(3057, 0, "Exhaust Gas Sensor Heater Monitor");
		add(3058, 0, "EGR/VVT System Monitor");
		add(3059, 0, "Fuel System Monitor");
		add(3060, 0, "Misfire Monitor");
		add(3061, 0, "Comprehensive Component Monitor");
		add(3062, 0, "NMHC Converting Catalyst Monitor");
		add(3063, 0, "NOx Converting Catalyst Monitor");
		add(3064, 0, "Diesel Particulate Filter Monitor");
		add(3065, 0, "Boost Pressure Control System Monitor");
		add(3306, 0, "NOx Adsorber Monitor");
	}

	private static void add(int spn, int fmi, String description) {
		spns.put(key(spn, fmi), new DMFauxSPN(description));
	}

	/**
	 * The SPN goes in the upper bits and the FMI in the low 8. For example, 3050 and 0 give 3050 ×
	 * 256 = 780800. Only the FMI's low byte counts, so FMI 256 finds the same entry as FMI 0.
	 */
	private static long key(int spn, int fmi) {
		return ((long) spn << 8) | (fmi & 0xFF);
	}

	/** @return the pair, or null when it names nothing */
	public static DMFauxSPN getSpnFmi(int spn, int fmi) {
		// Any pair not added above gives null, for example SPN 3050 with FMI 1.
		return spns.get(key(spn, fmi));
	}

	public static boolean spnFMIExists(int spn, int fmi) {
		return spns.containsKey(key(spn, fmi));
	}
}
