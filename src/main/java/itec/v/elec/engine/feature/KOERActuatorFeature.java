package itec.v.elec.engine.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.EngineFeature;

/**
 * The actuator tests of an engine that run with the key on and the engine running.
 */
public interface KOERActuatorFeature extends EngineFeature {

	STask[] getEngineTasks();
}
