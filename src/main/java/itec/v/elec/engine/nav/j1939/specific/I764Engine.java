/*
 * A J1939FreezeFrame engine that adds nothing to the superclass.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The b764 and ct764 engines.
 */
public class I764Engine extends J1939FreezeFrame {

	public I764Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
