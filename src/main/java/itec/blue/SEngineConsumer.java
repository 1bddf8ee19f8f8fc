/*
 * Defines the callback through which a component is told which engine is connected.
 */
package itec.blue;

import itec.v.elec.engine.SEngine;

/**
 * A consumer that is handed the connected engine, or null when none is connected.
 */
public interface SEngineConsumer {
    public void setEngine(SEngine engine);
}
