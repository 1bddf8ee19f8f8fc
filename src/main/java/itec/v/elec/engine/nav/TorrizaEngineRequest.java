/*
 * Base of the engine's queued requests. It stamps the time the request was built and, once a
 * subclass has run it, hands the module's answers to every registered listener.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.SResponse;

import itec.v.elec.engine.EngineRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A request to a Torriza engine that ends with the module's answers, given to its listeners.
 */
public abstract class TorrizaEngineRequest implements EngineRequest {

	/** Told the answers when the request has run. */
	public interface Listener {
		void completed(List<? extends SResponse> responses);
	}

	/**
	 * Taken when the request object is built, not when it runs.
	 */
	private final long timeStamp = System.currentTimeMillis();
	/**
	 * A copy-on-write list lets listeners be added or removed, even from inside completed, while
	 * notifyListeners walks a snapshot.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are told in the order they were added, and one that throws stops the rest.
	 */
	protected void notifyListeners(List<? extends SResponse> responses) {
		for (Listener l : listeners) {
			l.completed(responses);
		}
	}
}
