package itec.v.elec.engine.feature;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.v.elec.engine.EngineFeature;

/**
 * The parameters that record a diesel particulate filter change. Each call gives the same
 * parameter objects, so callers may compare them with equals.
 */
public interface DPFFeature extends EngineFeature {

	/** @return the date the filter was fitted. */
	SParameter getDateParameter();

	/** @return the serial number of the fitted filter. */
	SParameter getSerialParameter();
}
