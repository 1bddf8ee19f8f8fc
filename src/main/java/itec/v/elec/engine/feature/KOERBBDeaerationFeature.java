package itec.v.elec.engine.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.EngineFeature;

/**
 * The cooling system deaeration routines of an engine, run with the engine running.
 */
public interface KOERBBDeaerationFeature extends EngineFeature {

	STask[] getEngineTasks();
}
