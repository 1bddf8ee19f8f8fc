/*
 * Marks a task list as the engine-running actuator tests; storing and returning the tasks is
 * inherited from TorrizaTestFeature.
 */
package itec.v.elec.engine.nav.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.feature.KOERActuatorFeature;

/**
 * A Torriza engine's actuator tests, run with the engine running.
 */
public class TorrizaKOERActuatorFeature extends TorrizaTestFeature implements KOERActuatorFeature {

	public TorrizaKOERActuatorFeature(STask[] tasks) {
		super(tasks);
	}
}
