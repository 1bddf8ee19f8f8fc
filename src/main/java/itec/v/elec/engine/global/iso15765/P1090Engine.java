package itec.v.elec.engine.global.iso15765;

import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.global.iso15765.feature.P1090FlashFeature;
import itec.v.elec.engine.global.iso15765.feature.P1090KeyCycleMonitorFeature;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;

/**
 * The P1090 engine: a KWP2000 engine on ISO 15765 that is flashed.
 */
public class P1090Engine extends KWP2KEngine {

	public P1090Engine(EngineType dataEngine) {
		super(dataEngine);
	}

	@Override
	public <T extends EngineFeature> T getFeature(Class<T> feature) {
		if (feature == EngineFlashFeature.class) {
			return feature.cast(new P1090FlashFeature(this));
		}
		if (feature == KeyCycleMonitorFeature.class) {
			return feature.cast(new P1090KeyCycleMonitorFeature(this));
		}
		return super.getFeature(feature);
	}
}
