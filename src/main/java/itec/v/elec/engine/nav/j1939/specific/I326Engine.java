/*
 * A J1939FreezeFrame engine that only forwards its engine type to the superclass.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The i326 engine.
 */
public class I326Engine extends J1939FreezeFrame {

	public I326Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
