/*
 * Describes a user-run engine routine. Callers give it an engine, run it with execute, watch it
 * through listeners, and read its status text or its result globals once listeners are told
 * results are gathered.
 */
package itec.v.elec;

import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.v.elec.engine.SEngine;

import java.util.List;

/**
 * An engine test or routine a user runs.
 */
public interface STask {

	/** Told how a task is going. */
	interface Listener {
		/** The status changed. */
		void update(STask task);

		/** Results are available. */
		void resultsGathered(STask task);

		/** The task ended. */
		void completed(STask task);
	}

	/** Runs the task. */
	SResponse execute();

	String getName();

	boolean isActive();

	void setActive(boolean active);

	/** @return the current status or result text. */
	String getResult();

	/** @return the results as globals, or null before there are any. */
	List<? extends SGlobal> getResultGlobals();

	void addListener(Listener listener);

	void removeListener(Listener listener);

	void setEngine(SEngine engine);
}
