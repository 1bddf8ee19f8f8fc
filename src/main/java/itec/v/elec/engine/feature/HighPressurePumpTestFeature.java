package itec.v.elec.engine.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.EngineFeature;

/**
 * The high pressure fuel pump test. execute() returns when the test has ended and its results
 * are in getResultGlobals().
 */
public interface HighPressurePumpTestFeature extends EngineFeature, STask {
}
