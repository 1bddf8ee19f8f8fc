/*
 * Defines what the rest of the program may do with a connected engine: read its definition,
 * parameters, signals and identifying globals, feed it bus packets, watch its faults and state,
 * program changed parameters, and run or stop tests. Callers connect it with setBus, after which
 * listeners hear of fault changes, removed parameters, cancelled tests and regular state checks.
 * SParameters.programParameterLoop judges programming by the first answer of programParameters.
 * Optional abilities are looked up by type through getFeature, which gives null for an engine
 * without them.
 */
package itec.v.elec.engine;

import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SFault;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.elec.SSignal;

import itec.util.MapK;
import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.Protocol;

import java.util.Collection;
import java.util.List;

/**
 * A live engine: its definition, the parameters and signals it holds, its faults and the
 * features it offers. An engine talks to its control module over the bus it is given.
 * Implementations have a public constructor taking their definition, for
 * {@link Engines#newInstance()}.
 */
public interface SEngine {

	/** Told what happens on an engine. */
	interface Listener {
		/** A test is being stopped (true) or has been stopped (false). */
		void cancelingEngineTest(boolean current);

		/** The engine does not hold the parameter after all. */
		void parameterRemoved(SParameter parameter);

		/** The faults changed. */
		void updateFaults(Collection<? extends SFault> faults);

		/** The engine's state was looked at again; sent about once a second while connected. */
		void stateRefreshed();
	}

	/** Thrown when values could not be read from the engine in time. */
	class GlobalLoadException extends Exception {
		/**
		 * Exception is Serializable; a fixed version number keeps the serialized form tied to this
		 * class as written.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Carries only a message; the exception has no cause.
		 */
		public GlobalLoadException(String message) {
			super(message);
		}
	}

	/** @return the stored definition of this engine. */
	DEngine getDataEngine();

	/**
	 * The parameters this engine holds; one can still be removed later, and listeners hear of that
	 * through parameterRemoved.
	 */
	Collection<? extends SParameter> getParameters();

	/** @return the parameter with this id, or null. */
	SParameter getSParameterById(int id);

	/** @return the parameter kept at this block and level, or null. */
	SParameter findSParameter(int block, int level);

	/** @return the signal with this id, or null. */
	SSignal getSSignalById(int id);

	/**
	 * The signals this engine holds; each can also be found by its id through getSSignalById.
	 */
	Collection<? extends SSignal> getSignals();

	/** @return the globals that describe the engine, such as its type and identification. */
	Iterable<? extends SGlobal> getInfoGlobals();

	/** @return lists of globals by name, or null when the engine has none. */
	MapK<String, ? extends Collection<? extends SGlobal>> getNamedLists();

	/** @return the vehicle identification number, or null when it cannot be read. */
	String getVin();

	/** @return the engine serial number, or null when it cannot be read. */
	String getEngineSerialNumber();

	/** @return the software identification of the control module, or null. */
	String getSoftwareID();

	/** @return the bus address of the engine's control module. */
	int getAddress();

	Protocol getProtocol();

	/** @return the bus the engine listens on, or null when it is not connected. */
	Bus getBus();

	/**
	 * Connects the engine to a bus, or disconnects it with null. The engine takes an endpoint of
	 * its own on the bus's medium.
	 */
	void setBus(Bus bus);

	/** Takes in a packet heard on the bus. */
	void processPacket(Packet packet);

	/** @return true when this engine's control module is the one connected. */
	boolean isSupportedEngine();

	/** @return true when the engine is turning. */
	boolean isRunning();

	/** @return true when the control module has not been heard for too long. */
	boolean isTimedOut();

	/**
	 * The faults known so far; refreshFaults discards and requests them again, and listeners see
	 * each change through updateFaults.
	 */
	Collection<? extends SFault> getFaults();

	/** Asks the control module to clear its faults. */
	void clearFaults();

	/** Forgets the faults known and asks for them again. */
	void refreshFaults();

	/**
	 * Programs every parameter that was changed.
	 *
	 * @param progress told of the progress; may be null
	 * @return the engine's answers; the first is a success when everything was programmed
	 */
	List<? extends SResponse> programParameters(ProgressListener progress);

	/** Programs those of the given parameters that were changed. */
	List<? extends SResponse> programParameters(List<? extends SParameter> parameters, ProgressListener progress);

	/**
	 * Reads the values of the globals that have none yet.
	 *
	 * @param timeout the longest the whole load may take, in ms
	 * @throws GlobalLoadException when the load did not finish in time
	 */
	void ensureGlobalListLoaded(ProgressListener progress, List<? extends SParameter> globals, int timeout)
			throws GlobalLoadException;

	/**
	 * Stops the tests that run on the engine.
	 *
	 * @param wait whether to return only when they have stopped
	 */
	void stopTests(boolean wait);

	/** @return the engine's feature of this kind, or null when it has none. */
	<T extends EngineFeature> T getFeature(Class<T> feature);

	void addListener(Listener listener);

	void removeListener(Listener listener);
}
