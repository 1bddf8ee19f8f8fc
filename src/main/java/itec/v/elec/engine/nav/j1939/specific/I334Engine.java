/*
 * A J1939FreezeFrame engine with no overrides; everything, features included, comes from the
 * superclass.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The i334 and i355 engines; the i334 has a doser control unit besides its engine module.
 */
public class I334Engine extends J1939FreezeFrame {

	public I334Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
