package itec.v.elec.engine.feature;

import itec.v.elec.engine.EngineFeature;

/**
 * Marks an engine whose key must be turned off and on again before programmed parameters take
 * effect.
 */
public interface RequiresKeyCycleAfterParameterProgramming extends EngineFeature {
}
