/*
 * Holds fixed sample event records for the simulator and returns the same unmodifiable list on
 * every call, so no caller can change the shared data.
 */
package itec.v.elec.engine.nav.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Vehicle event records as i783 and i770 modules send them (PGN 65229), for the simulator. Each
 * is one 26-byte frame in hex: the count of bytes that follow (25), the fault that started the
 * event (SPN and FMI packed as in a DM1), nine bytes of event data, the record type, six more
 * bytes of data, and the time as the module's date message carries it (seconds / 4, minutes,
 * hours, month, day / 4, year - 1985).
 */
public final class VETSData {

	/**
	 * Each string must stay 52 hex digits, two for each byte of the 26-byte frame.
	 */
	private static final List<String> I783_I770 = Collections.unmodifiableList(Arrays.asList(
			// road speed above normal, at 14:30:30 on 2024-06-15
			"1954000000000000000000000001000000000000781E0E063C27",
			// engine speed above normal, at 09:05:10 on 2024-07-04
			"19BE000000000000000000000002000000000000280509071027"));

	/**
	 * The private constructor keeps the class from being instantiated, since it holds only static
	 * data.
	 */
	private VETSData() {
	}

	public static List<String> geti783i770VETSData() {
		return I783_I770;
	}
}
