/*
 * Marks a task list as the coolant control tests, with storing the tasks inherited from
 * TorrizaTestFeature.
 */
package itec.v.elec.engine.nav.feature;

import itec.v.elec.STask;
import itec.v.elec.engine.feature.CoolantControlFeature;

/**
 * A Torriza engine's coolant control tests.
 */
public class TorrizaCoolantControlFeature extends TorrizaTestFeature implements CoolantControlFeature {

	public TorrizaCoolantControlFeature(STask[] tasks) {
		super(tasks);
	}
}
