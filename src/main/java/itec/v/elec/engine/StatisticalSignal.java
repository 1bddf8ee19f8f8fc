package itec.v.elec.engine;

import com.torriza.vei.vehicle.elec.SSignal;

/**
 * A signal that keeps statistics of the values it has taken.
 */
public interface StatisticalSignal extends SSignal {

	/** @return the average of the recent values, or null when there are none. */
	Long getAverage();
}
