/*
 * Behaves as a J1708Engine except that it reports no flash feature when its engine type names no
 * primary module.
 */
package itec.v.elec.engine.nav.j1708.specific;

import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.nav.j1708.J1708Engine;

/**
 * The i313 and i1600EDI engines; the i313 has an injector driver module besides its engine module. An engine whose type names no module has no flash feature.
 */
public class I313Engine extends J1708Engine {

	public I313Engine(EngineType engineType) {
		super(engineType);
	}

	@Override
	public <T extends EngineFeature> T getFeature(Class<T> cls) {
		// isAssignableFrom also catches subtypes of EngineFlashFeature, and every other feature
		// goes to the superclass.
		if (EngineFlashFeature.class.isAssignableFrom(cls) && Engines.find(getDataEngine()).getPrimaryModuleType() == null) {
			return null;
		}
		return super.getFeature(cls);
	}
}
