/*
 * Gives engine tests their shared state: listeners, a running flag and a status text, with helpers
 * that call the listeners when the state changes or the task ends.
 */
package itec.v.elec.engine;

import itec.v.elec.STask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tests of the engines share: their listeners, whether they run and the text of their
 * state.
 */
public abstract class EngineTask implements STask {

	/**
	 * A copy-on-write list lets listeners be added or removed while a fire loop runs, even from
	 * inside a callback; each loop walks the list as it was when the loop began.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * Volatile, so a flag or text set on one thread is seen by other threads that read it.
	 */
	private volatile boolean active;
	private volatile String result;

	@Override
	public boolean isActive() {
		return active;
	}

	/** Marks the task as running or not. */
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String getResult() {
		return result;
	}

	protected void setResult(String result) {
		this.result = result;
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners the task's state changed. */
	protected void fireUpdate() {
		for (Listener l : listeners) {
			l.update(this);
		}
	}

	/** Tells the listeners the task has ended, with its results when it has some. */
	protected void fireCompleted(boolean resultsGathered) {
		// Each listener gets resultsGathered, when asked for, and then completed, before the next
		// listener is called.
		for (Listener l : listeners) {
			if (resultsGathered) {
				l.resultsGathered(this);
			}
			l.completed(this);
		}
	}
}
