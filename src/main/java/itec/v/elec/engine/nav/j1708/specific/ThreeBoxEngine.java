/*
 * A J1708 engine that offers no flash feature: a request for EngineFlashFeature or any subtype of
 * it yields null, and every other feature request goes to J1708Engine.
 */
package itec.v.elec.engine.nav.j1708.specific;

import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.nav.j1708.J1708Engine;

/**
 * The i63BX and v83BX engines, whose three boxes have no module this tool flashes: they have no flash feature.
 */
public class ThreeBoxEngine extends J1708Engine {

	public ThreeBoxEngine(EngineType engineType) {
		super(engineType);
	}

	@Override
	public <T extends EngineFeature> T getFeature(Class<T> cls) {
		if (EngineFlashFeature.class.isAssignableFrom(cls)) {
			return null;
		}
		return super.getFeature(cls);
	}
}
