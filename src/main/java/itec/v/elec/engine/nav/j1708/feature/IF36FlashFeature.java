/*
 * Flashes a J1708 engine's primary module, taking the module type from the entry that Engines.find
 * gives for the engine's data engine.
 */
package itec.v.elec.engine.nav.j1708.feature;

import itec.v.elec.engine.Engines;
import itec.v.elec.engine.nav.feature.CDRIFFlashFeature;
import itec.v.elec.engine.nav.j1708.J1708Engine;

/**
 * Flashes the primary module of a J1708 engine, the way the modules of the engine's type are
 * flashed.
 */
public class IF36FlashFeature extends CDRIFFlashFeature {

	public IF36FlashFeature(J1708Engine engine) {
		super(engine, Engines.find(engine.getDataEngine()).getPrimaryModuleType());
	}
}
