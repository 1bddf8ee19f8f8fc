/*
 * A J1939FreezeFrame engine with no behaviour of its own; the type is passed up.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The engines of the i783 family: i783, b716, i770, ct11, ct15 and military13.
 */
public class I783Engine extends J1939FreezeFrame {

	public I783Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
