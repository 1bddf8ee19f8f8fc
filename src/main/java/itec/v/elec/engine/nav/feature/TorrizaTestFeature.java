/*
 * Base of the task features. It keeps the array it was built with and returns that same array
 * without copying it.
 */
package itec.v.elec.engine.nav.feature;

import itec.v.elec.STask;

/**
 * A list of the tests a Torriza engine's modules run, as the engine's test data gives them.
 */
abstract class TorrizaTestFeature {

	private final STask[] tasks;

	TorrizaTestFeature(STask[] tasks) {
		this.tasks = tasks;
	}

	public STask[] getEngineTasks() {
		return tasks;
	}
}
