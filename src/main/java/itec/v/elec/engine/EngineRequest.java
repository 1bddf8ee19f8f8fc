package itec.v.elec.engine;

/**
 * A unit of work for an engine's request queue. Requests run one after another on the queue's
 * thread, so each has the bus to itself while it sends and waits.
 */
public interface EngineRequest {

	/** Runs the request; called on the engine's queue thread. */
	void execute();

	/** @return when the request was made, in milliseconds since the epoch. */
	long getTimeStamp();
}
