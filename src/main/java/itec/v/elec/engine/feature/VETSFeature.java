package itec.v.elec.engine.feature;

import itec.v.elec.engine.EngineFeature;

/**
 * The vehicle event records an engine keeps.
 */
public interface VETSFeature extends EngineFeature {

	/** A kind of event the engine records: the fault that starts it and the record type. */
	interface VETSType {
		int getSpn();

		int getFmi();

		int getType();
	}
}
