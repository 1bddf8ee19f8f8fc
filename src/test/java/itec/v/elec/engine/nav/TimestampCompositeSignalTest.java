/*
 * Builds the six date and time globals as constants carrying the value info of the j1939SIM
 * signals 959 to 964, in the order seconds, minutes, hours, day, month and year, and checks the
 * text that TimestampCompositeSignal forms from them.
 */
package itec.v.elec.engine.nav;

import static org.junit.Assert.assertEquals;

import com.torriza.vei.vehicle.elec.SGlobal;

import itec.denim.DataAccess;
import itec.v.ValueInfo;
import itec.v.elec.SGlobalConstant;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;

import org.junit.Test;

/**
 * The ECM date and time from the engine's six date and time signals.
 */
public class TimestampCompositeSignalTest {

	@Test
	public void aPartDayCountsAsTheDayItIsIn() {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		J1939EngineImpl engine = new J1939EngineImpl(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		// raw values: 30 s, 20 min, 10 h, day 9 quarter days (the 3rd), February, 1985 + 39
		long[] raw = { 120, 20, 10, 9, 2, 39 };
		SGlobal[] g = new SGlobal[6];
		for (int i = 0; i < 6; i++) {
			// Each raw value is scaled by its own signal's value info; the day's raw 9 at a
			// quarter day each is 2.25 days, which lies inside the third day, hence 03.
			g[i] = new SGlobalConstant(959 + i, "", "", (ValueInfo) engine.getSSignalById(959 + i).getValueInfo(), raw[i]);
		}
		TimestampCompositeSignal timestamp = new TimestampCompositeSignal(g[0], g[1], g[2], g[3], g[4], g[5]);
		timestamp.populateValue();
		assertEquals("2024-02-03 10:20:30", timestamp.getValue());
	}
}
