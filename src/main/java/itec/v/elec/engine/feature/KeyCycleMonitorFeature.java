package itec.v.elec.engine.feature;

import itec.v.elec.engine.EngineFeature;

/**
 * Tells whether the vehicle's key is on, for procedures that need the key cycled.
 */
public interface KeyCycleMonitorFeature extends EngineFeature {

	/** Cycles the key, usually by asking the user to. */
	interface CanCycleKey {
		/**
		 * Returns when the key has been turned off and, if keyBackOn, on again.
		 */
		void keyCycle(boolean keyBackOn);
	}

	/** @return true when the control module answers, so the key is on. */
	boolean isKeyOn();
}
