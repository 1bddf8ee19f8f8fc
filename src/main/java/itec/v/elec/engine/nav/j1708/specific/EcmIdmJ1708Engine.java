/*
 * Adds no behaviour of its own and passes the engine type to J1708Engine, which does all the work.
 */
package itec.v.elec.engine.nav.j1708.specific;

import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.nav.j1708.J1708Engine;

/**
 * The v126, v128 and i335 engines, which have an injector driver module besides their engine
 * module.
 */
public class EcmIdmJ1708Engine extends J1708Engine {

	public EcmIdmJ1708Engine(EngineType engineType) {
		super(engineType);
	}
}
