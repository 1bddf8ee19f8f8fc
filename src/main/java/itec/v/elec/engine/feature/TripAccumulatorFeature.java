package itec.v.elec.engine.feature;

import com.torriza.vei.vehicle.SResponse;

import itec.util.ProgressListener;
import itec.v.elec.engine.EngineFeature;

import java.awt.Window;

/**
 * Resets the trip data an engine accumulates.
 */
public interface TripAccumulatorFeature extends EngineFeature {

	/** Asks the engine to reset its trip accumulators. */
	SResponse resetTripAccumulators();

	/** @return true when the engine reports its accumulators as reset. */
	boolean testResetParameters(ProgressListener progressListener);

	/** Programs today's date as the date of the reset. */
	void programResetDate(ProgressListener progressListener, Window window);

	/** @return true when the engine also keeps an activity report. */
	boolean hasActivityReport();
}
