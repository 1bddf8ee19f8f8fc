/*
 * Marks a task list as the engine-running deaeration routines; storing and returning the tasks is
 * left to TorrizaTestFeature.
 */
package itec.v.elec.engine.nav.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.feature.KOERBBDeaerationFeature;

/**
 * A Torriza engine's cooling system deaeration routines, run with the engine running.
 */
public class TorrizaKOERBBDeaerationFeature extends TorrizaTestFeature implements KOERBBDeaerationFeature {

	public TorrizaKOERBBDeaerationFeature(STask[] tasks) {
		super(tasks);
	}
}
