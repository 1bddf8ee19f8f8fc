/*
 * Int codes that updateTestStatus turns into the task's state: 0 and 1 keep it active, and 2 to 4
 * end it.
 */
package itec.v.elec.engine.global.kw2k.tasks;

/**
 * The states a P800 test reports through updateTestStatus.
 */
public final class P800TaskReturnCodes {

	/** The test is starting. */
	public static final int RTNCODE_INITIALIZED = 0;
	/** The test is running; the text tells what it does. */
	public static final int RTNCODE_RUNNING = 1;
	/** The test has ended with results. */
	public static final int RTNCODE_RESULTSAVAILABLE = 2;
	/** The test has ended as it should. */
	public static final int RTNCODE_SUCCESS = 3;
	/** The test was stopped; the text tells why. */
	public static final int RTNCODE_CANCELLED = 4;

	/**
	 * Private so the class is used only for its constants.
	 */
	private P800TaskReturnCodes() {
	}
}
