package itec.v.elec.engine.feature;

import itec.util.adapter.Bus;
import itec.v.elec.engine.EngineFeature;

/**
 * A simulation of the engine's control module, for trying the program without a vehicle.
 */
public interface SimulatedEngineFeature extends EngineFeature {

	/**
	 * Starts answering requests and broadcasting on the bus; returns once the simulation runs.
	 */
	void run(Bus bus) throws Exception;

	/** Stops the simulation. */
	void stop();
}
