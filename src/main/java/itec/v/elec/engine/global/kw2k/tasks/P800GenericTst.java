package itec.v.elec.engine.global.kw2k.tasks;

import itec.v.elec.STask;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * A test a KWP2000 engine's module runs as a routine. The test reports its state through
 * updateTestStatus, which keeps the text as the result and tells the listeners.
 */
public abstract class P800GenericTst implements STask {

	private static final Logger logger = Logger.getLogger(P800GenericTst.class);

	/** The engine the test talks to. */
	protected final KWP2KEngine ecuConnection;

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private volatile boolean active;
	private volatile String result;

	public P800GenericTst(KWP2KEngine engine) {
		this.ecuConnection = engine;
	}

	protected SEngine getEngine() {
		return ecuConnection;
	}

	/**
	 * Keeps the text and tells the listeners: a test starting or running is active; results,
	 * success and cancelling end it.
	 *
	 * @param code one of {@link P800TaskReturnCodes}
	 */
	protected void updateTestStatus(int code, String text) {
		logger.info(getName() + " " + code + ": " + text);
		result = text;
		switch (code) {
		case P800TaskReturnCodes.RTNCODE_INITIALIZED:
		case P800TaskReturnCodes.RTNCODE_RUNNING:
			active = true;
			for (Listener l : listeners) {
				l.update(this);
			}
			break;
		case P800TaskReturnCodes.RTNCODE_RESULTSAVAILABLE:
			active = false;
			for (Listener l : listeners) {
				l.resultsGathered(this);
				l.completed(this);
			}
			break;
		default:
			active = false;
			for (Listener l : listeners) {
				l.completed(this);
			}
		}
	}

	@Override
	public String getResult() {
		return result;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/** The module's routine runs to its end; this only marks the test. */
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
}
