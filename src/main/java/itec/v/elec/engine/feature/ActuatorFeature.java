package itec.v.elec.engine.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.EngineFeature;

/**
 * The actuator tests of an engine, run with the key on and the engine off.
 */
public interface ActuatorFeature extends EngineFeature {

	STask[] getEngineTasks();
}
