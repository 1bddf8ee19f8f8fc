/*
 * Base for the tests the module runs on a KWP2000 engine. Subclasses report each step through
 * updateTestStatus. It logs the step, stores the text as the task result, and turns the code into
 * the task's active flag and into an update or completion event.
 */
package itec.v.elec.engine.global.kw2k.tasks;

import itec.v.elec.engine.EngineTask;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;

import org.apache.log4j.Logger;

/**
 * A test a KWP2000 engine's module runs as a routine. The test reports its state through
 * updateTestStatus, which keeps the text as the result and tells the listeners. Marking the test
 * inactive does not stop the module's routine.
 */
public abstract class P800GenericTst extends EngineTask {

	private static final Logger logger = Logger.getLogger(P800GenericTst.class);

	/** The engine the test talks to. */
	protected final KWP2KEngine ecuConnection;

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
		setResult(text);
		// Only codes 0 and 1 keep the test active. For example, RTNCODE_RUNNING (1) sets it active
		// and fires an update, while RTNCODE_SUCCESS (3) or RTNCODE_CANCELLED (4) clears it and
		// completes the test.
		boolean running = code == P800TaskReturnCodes.RTNCODE_INITIALIZED || code == P800TaskReturnCodes.RTNCODE_RUNNING;
		setActive(running);
		if (running) {
			fireUpdate();
		} else {
			// Only RTNCODE_RESULTSAVAILABLE (2) completes with true; codes 3, 4 and any code
			// outside 0 to 4 end the test with false.
			fireCompleted(code == P800TaskReturnCodes.RTNCODE_RESULTSAVAILABLE);
		}
	}
}
