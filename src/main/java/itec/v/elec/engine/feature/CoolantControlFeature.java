package itec.v.elec.engine.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.EngineFeature;

/**
 * The coolant control tests of an engine.
 */
public interface CoolantControlFeature extends EngineFeature {

	STask[] getEngineTasks();
}
