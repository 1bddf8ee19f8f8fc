/*
 * A J1939FreezeFrame engine with no overrides; all behaviour is inherited from J1939FreezeFrame.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The i367 engine, which has a doser control unit besides its engine module.
 */
public class I367Engine extends J1939FreezeFrame {

	public I367Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
