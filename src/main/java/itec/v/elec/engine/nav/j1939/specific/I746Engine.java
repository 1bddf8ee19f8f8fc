/*
 * A J1939FreezeFrame engine that only forwards its engine type and overrides nothing.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The i746 engine, which has no module this tool flashes.
 */
public class I746Engine extends J1939FreezeFrame {

	public I746Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
