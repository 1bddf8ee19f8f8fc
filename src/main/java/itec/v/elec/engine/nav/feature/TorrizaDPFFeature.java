/*
 * Looks up an engine's two diesel particulate filter parameters by block and level and offers them
 * together. Because the constructor is private, find is the only way to build one, so both
 * parameters are always present.
 */
package itec.v.elec.engine.nav.feature;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.v.elec.engine.feature.DPFFeature;
import itec.v.elec.engine.nav.ITorrizaEngine;

/**
 * The diesel particulate filter parameters of a Torriza engine: the serial number of the fitted
 * filter (15 characters) at block 87 level 0 and the date it was fitted (8 characters,
 * yyyyMMdd) at block 87 level 1.
 */
public class TorrizaDPFFeature implements DPFFeature {

	private static final int BLOCK = 87, SERIAL_LEVEL = 0, DATE_LEVEL = 1;

	private final SParameter serialParameter;
	private final SParameter dateParameter;

	private TorrizaDPFFeature(SParameter serialParameter, SParameter dateParameter) {
		this.serialParameter = serialParameter;
		this.dateParameter = dateParameter;
	}

	/** @return the engine's feature, or null when the engine lacks either parameter */
	public static TorrizaDPFFeature find(ITorrizaEngine engine) {
		SParameter serial = engine.findSParameter(BLOCK, SERIAL_LEVEL);
		SParameter date = engine.findSParameter(BLOCK, DATE_LEVEL);
		// Returns null when either lookup fails, so callers must check for null and never get a
		// half-filled feature.
		return serial == null || date == null ? null : new TorrizaDPFFeature(serial, date);
	}

	@Override
	public SParameter getDateParameter() {
		return dateParameter;
	}

	@Override
	public SParameter getSerialParameter() {
		return serialParameter;
	}
}
