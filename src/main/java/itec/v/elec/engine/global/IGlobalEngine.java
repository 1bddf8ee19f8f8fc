package itec.v.elec.engine.global;

import itec.v.elec.engine.SEngine;

/**
 * An engine whose control module comes from another maker and is diagnosed in that module's own
 * protocol. Its values are shown with more decimal places than those of Torriza engines.
 */
public interface IGlobalEngine extends SEngine {
}
