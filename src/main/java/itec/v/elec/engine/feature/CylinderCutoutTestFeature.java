package itec.v.elec.engine.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.EngineFeature;

/**
 * The cylinder cut-out test: each cylinder is cut in turn and the engine's answer measured; the
 * results are in getResultGlobals().
 */
public interface CylinderCutoutTestFeature extends EngineFeature, STask {
}
