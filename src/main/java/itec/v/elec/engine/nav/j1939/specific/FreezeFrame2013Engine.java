/*
 * A J1939FreezeFrame engine that adds nothing, passing its engine type straight to the superclass.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The v179 engine, of the 2013 family.
 */
public class FreezeFrame2013Engine extends J1939FreezeFrame {

	public FreezeFrame2013Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
