/*
 * A J1939FreezeFrame engine with no behaviour of its own; it passes the engine type up and
 * inherits the rest.
 */
package itec.v.elec.engine.nav.j1939.specific;

import itec.v.elec.engine.EngineType;

/**
 * The b718 and ct718 engines, which have an aftertreatment control module besides their engine module.
 */
public class B718Engine extends J1939FreezeFrame {

	public B718Engine(EngineType dataEngine) {
		super(dataEngine);
	}
}
