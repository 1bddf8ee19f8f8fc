/*
 * Adds to SEngine what the request and signal code needs. It offers a single request queue, a
 * blocking variant that can be called from inside a queued request, a set of watched on-request
 * signals to poll, and the customer password.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.elec.SSignal;

import itec.v.elec.engine.EngineRequest;
import itec.v.elec.engine.SEngine;

import java.nio.charset.StandardCharsets;

/**
 * An engine of the Torriza family: its control module keeps parameters in numbered blocks and
 * levels, read and programmed with PP (parameter programming) commands, and its requests run one
 * at a time on the engine's request queue.
 */
public interface ITorrizaEngine extends SEngine {

	/** The serial number the tool gives the control module when it programs: 4 bytes. */
	byte[] TOOL_SN = "NEFT".getBytes(StandardCharsets.US_ASCII);

	/** Queues the request; it runs after the requests queued before it. */
	void enqueueRequest(EngineRequest request);

	/**
	 * Queues the request and waits for it to run, or runs it at once when called from the queue.
	 *
	 * @return false when it did not end within timeout ms
	 */
	boolean requestAndWait(EngineRequest request, int timeout);

	/** Keeps asking for a signal the module sends only on request, while it is watched. */
	void addWatchedOnRequestSSignal(SSignal signal);

	/**
	 * Stops the asking begun by addWatchedOnRequestSSignal; DataSignal calls it when the signal is
	 * no longer watched.
	 */
	void removeWatchedOnRequestSSignal(SSignal signal);

	/** Gives the customer password the user entered, to try before the others. */
	void setCustomerPassword(String password);
}
