/*
 * Marks a task list as the key-on, engine-off actuator tests; storing and returning the tasks is
 * inherited from TorrizaTestFeature.
 */
package itec.v.elec.engine.nav.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.feature.ActuatorFeature;

/**
 * A Torriza engine's actuator tests, run with the key on and the engine off.
 */
public class TorrizaActuatorFeature extends TorrizaTestFeature implements ActuatorFeature {

	public TorrizaActuatorFeature(STask[] tasks) {
		super(tasks);
	}
}
