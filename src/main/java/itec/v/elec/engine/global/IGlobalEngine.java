package itec.v.elec.engine.global;

import itec.v.elec.engine.SEngine;

/** An engine of the global (non-nav) families; its values are shown with up to 6 decimal digits. */
public interface IGlobalEngine extends SEngine {
}
