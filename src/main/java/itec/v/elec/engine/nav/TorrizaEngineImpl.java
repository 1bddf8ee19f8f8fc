/*
 * Implements the half of an engine that does not depend on the bus. setBus sets up a private
 * endpoint, a packet thread and a one-second refresh timer, and tears them down on reconnect or
 * disconnect. Requests go through a single-thread executor; requestAndWait spots calls made from
 * the queue thread and runs them inline, so a running request can issue further blocking requests.
 * Parameters, signals and features are built lazily from the engine's definition, under the
 * object's lock, and kept for the engine's life. Subclasses supply fault requests, timeout
 * detection and packet handling.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.elec.SSignal;

import itec.util.MapK;
import itec.util.Messages;
import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.BusThread;
import itec.util.adapter.Packet;
import itec.v.StringValidator;
import itec.v.ValueInfo;
import itec.v.elec.SGlobalConstant;
import itec.v.elec.STask;
import itec.v.elec.engine.DataEngineParameter;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineRequest;
import itec.v.elec.engine.feature.ActuatorFeature;
import itec.v.elec.engine.feature.CoolantControlFeature;
import itec.v.elec.engine.feature.DPFFeature;
import itec.v.elec.engine.feature.KOERActuatorFeature;
import itec.v.elec.engine.feature.KOERBBDeaerationFeature;
import itec.v.elec.engine.nav.data.TorrizaData;
import itec.v.elec.engine.nav.feature.TorrizaDPFFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * What the engines of every bus share: the connection to the bus, the request queue, the
 * parameters and signals built from the engine's definition, and the engine's listeners.
 * <p>
 * A connected engine has an endpoint of its own on the bus. A thread hands every packet heard
 * there to processPacket; requests run one at a time on the request queue, each waiting for its
 * answers on an endpoint of its own, so neither takes packets from the other. About once a second
 * the engine checks whether its module has gone quiet, asks again for the watched signals the
 * module sends only on request, and tells its listeners.
 * </p>
 */
public abstract class TorrizaEngineImpl extends TorrizaEngine {

	private static final Logger log = Logger.getLogger(TorrizaEngineImpl.class);
	private static final Messages messages = Messages.getMessages(Resources.class);

	/** The longest a programming session may take, in ms. */
	private static final int PROGRAMMING_TIMEOUT = 10 * 60 * 1000;
	/**
	 * The refresh timer's period in ms, and also its first delay after connecting.
	 */
	private static final int REFRESH_PERIOD = 1000;
	/**
	 * The block of the engine serial number parameter, which is read at level 0.
	 */
	private static final int ENGINE_SERIAL_NUMBER_BLOCK = 88;

	private volatile EngineBus bus;
	private volatile BusThread busThread;
	/**
	 * Replaced on every connect and touched only inside setBus.
	 */
	private Timer refreshTimer;
	/**
	 * Given to subclasses through getBusLock; nothing in this class locks it.
	 */
	private final Object busLock = new Object();

	/** Runs the requests one at a time; its thread ends when the queue is idle. */
	private final ThreadPoolExecutor requests = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), r -> {
				// With core size 0 and an unbounded queue, the executor still starts one worker
				// when a task arrives, and never more than one; the worker ends after 5 s idle.
				// The thread is a daemon named after the concrete engine class, so a pending
				// request does not keep the JVM alive.
				Thread t = new Thread(r, getClass().getName() + " requests");
				t.setDaemon(true);
				return t;
			});
	/**
	 * The thread the executor last ran a request on; requestAndWait compares against it to spot
	 * calls made from inside a running request.
	 */
	private volatile Thread requestThread;

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * Null until getParameters builds it; removeParameter shrinks it later.
	 */
	private List<TorrizaParameter> parameters;
	private Set<SSignal> signals;
	/**
	 * Kept in insertion order and synchronized, because DataSignal adds and removes entries while
	 * the refresh timer copies the set.
	 */
	private final Set<SSignal> watchedOnRequestSignals = Collections.synchronizedSet(new LinkedHashSet<SSignal>());
	private volatile String vin;
	private SGlobal engineTypeGlobal;
	private MapK<Class<? extends EngineFeature>, EngineFeature> features;

	protected TorrizaEngineImpl() {
	}

	// ------------------------------------------------------------------ bus

	@Override
	public Bus getBus() {
		return bus;
	}

	/**
	 * Connecting starts the bus thread and asks the module for its faults.
	 */
	@Override
	public synchronized void setBus(Bus newBus) {
		// Stops the packet thread and the timer before stopping the endpoint; passing null only
		// disconnects.
		if (bus != null) {
			busThread.end();
			refreshTimer.cancel();
			bus.setRunning(false);
			bus = null;
		}
		if (newBus != null) {
			// The clone gives the engine an endpoint of its own on the bus.
			bus = new EngineBus(newBus.clone());
			startBusThread();
			refreshTimer = new Timer(getClass().getName() + " refresh", true);
			// A daemon Timer with fixed-delay runs: the first after 1 s, then each 1 s after the
			// previous run ends.
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					refreshState();
				}
			}, REFRESH_PERIOD, REFRESH_PERIOD);
			// Asked once per connection, after the packet thread is running, so the answers are
			// heard.
			requestFaults();
		}
	}

	/** Starts the thread that hands the packets heard to processPacket. */
	protected void startBusThread() {
		// Each packet read on the engine's endpoint is handed to processPacket on this thread.
		setBusThread(new BusThread(getClass().getName(), getBus()) {
			@Override
			public void process(Packet packet) {
				processPacket(packet);
			}
		});
		getBusThread().start();
	}

	public BusThread getBusThread() {
		return busThread;
	}

	public void setBusThread(BusThread busThread) {
		this.busThread = busThread;
	}

	/** @return the lock engines hold to keep their requests apart. */
	protected Object getBusLock() {
		return busLock;
	}

	/** Sends the packet; without a bus it is dropped. */
	public void send(Packet packet) {
		// Read once into a local, so a concurrent disconnect cannot null it between the check and
		// the call.
		Bus b = bus;
		if (b != null) {
			b.send(packet);
		} else {
			log.debug("Not connected, dropped " + packet);
		}
	}

	/** @return the answer, or null; always null without a bus. */
	@Override
	public Packet sendAndWait(Packet packet, Bus.Filter filter, int timeout, int tries) {
		Bus b = bus;
		return b == null ? null : b.sendAndWait(packet, filter, timeout, tries);
	}

	private void refreshState() {
		// RuntimeException is caught because a java.util.Timer stops for good once a task throws,
		// which would end all later refreshes.
		try {
			updateIsTimedOut();
			// Copied to an array because iterating a synchronized set needs its lock; getValue may
			// send a request for each stale signal.
			for (SSignal s : watchedOnRequestSignals.toArray(new SSignal[0])) {
				s.getValue();
			}
			for (Listener l : listeners) {
				l.stateRefreshed();
			}
		} catch (RuntimeException e) {
			log.warn("Failed to refresh " + this, e);
		}
	}

	/** Works out whether the module has gone quiet. */
	protected abstract void updateIsTimedOut();

	// ------------------------------------------------------------------ requests

	@Override
	public void enqueueRequest(EngineRequest request) {
		submit(request);
	}

	private Future<?> submit(final EngineRequest request) {
		return requests.submit(() -> {
			// Recorded before running, so a nested requestAndWait from this request runs inline
			// instead of queueing behind itself.
			requestThread = Thread.currentThread();
			try {
				request.execute();
			} catch (RuntimeException e) {
				log.warn("Request failed: " + request, e);
				// Rethrown so the Future holds the exception and requestAndWait returns false.
				throw e;
			}
		});
	}

	@Override
	public boolean requestAndWait(EngineRequest request, int timeout) {
		// Waiting here for the single worker would block it forever, so a call from the queue
		// thread runs at once and reports true.
		if (Thread.currentThread() == requestThread) {
			request.execute();
			return true;
		}
		try {
			// On timeout the request is not cancelled, so it may still run later.
			submit(request).get(timeout, TimeUnit.MILLISECONDS);
			return true;
		} catch (TimeoutException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ parameters

	/** @return the parameters of the engine's definition, in the order of their ids */
	@Override
	public synchronized List<TorrizaParameter> getParameters() {
		if (parameters == null) {
			List<TorrizaParameter> list = new ArrayList<TorrizaParameter>();
			for (DataEngineParameter p : getDataEngine().getParameters()) {
				list.add(new TorrizaParameter(p, this));
			}
			// Sorting by id turns, for example, ids 7, 2, 5 into 2, 5, 7. The copy-on-write list
			// lets removeParameter drop entries while others iterate.
			list.sort(Comparator.comparingInt(TorrizaParameter::getId));
			parameters = new CopyOnWriteArrayList<TorrizaParameter>(list);
		}
		return parameters;
	}

	@Override
	public TorrizaParameter getSParameterById(int id) {
		// A linear scan in which the first match wins; null when absent.
		for (TorrizaParameter p : getParameters()) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}

	@Override
	public TorrizaParameter findSParameter(int block, int level) {
		// Null when no parameter sits at that block and level, including one that removeParameter
		// dropped.
		for (TorrizaParameter p : getParameters()) {
			if (p.getBlock() == block && p.getLevel() == level) {
				return p;
			}
		}
		return null;
	}

	/** Drops a parameter the module does not hold, and tells the listeners. */
	void removeParameter(TorrizaParameter parameter) {
		// Listeners are told only when the parameter was still in the list, so repeated calls
		// notify once.
		if (getParameters().remove(parameter)) {
			log.info("The module does not hold " + parameter);
			sendParameterRemoved(parameter);
		}
	}

	@Override
	public List<? extends SResponse> programParameters(ProgressListener progress) {
		return program(new TorrizaParameterWriteRequest(progress, this));
	}

	@Override
	public List<? extends SResponse> programParameters(List<? extends SParameter> parameters, ProgressListener progress) {
		return program(new TorrizaParameterWriteRequest(progress, this, parameters));
	}

	private List<? extends SResponse> program(TorrizaParameterWriteRequest request) {
		final List<SResponse> responses = new ArrayList<SResponse>();
		// Collects every batch of responses the write request reports.
		request.addListener(r -> responses.addAll(r));
		// If the request does not finish within 10 minutes, a single -1 response carrying the
		// timeout message is returned instead.
		if (!requestAndWait(request, PROGRAMMING_TIMEOUT)) {
			return Collections.singletonList(new TorrizaResponse(-1, messages.msg("TorrizaEngine.programming_timeout")));
		}
		return responses;
	}

	@Override
	public void ensureGlobalListLoaded(ProgressListener progress, List<? extends SParameter> globals, int timeout)
			throws GlobalLoadException {
		// One deadline covers the whole list: with 10000 ms and a first read taking 4000 ms, the
		// next read may wait at most about 6000 ms.
		long end = System.currentTimeMillis() + timeout;
		int done = 0;
		for (SParameter p : globals) {
			if (progress != null) {
				// Cancelling returns quietly, leaving the rest unread and throwing nothing.
				if (progress.isCanceled()) {
					return;
				}
				// Progress counts from 1 and steps for every global, whether it is read or not.
				progress.setProgress(p.getName(), ++done);
			}
			// Only uncached parameters of this engine's type are read; others are skipped.
			if (p.getCachedValue() == null && p instanceof TorrizaParameter) {
				long left = end - System.currentTimeMillis();
				// A spent deadline and a read that does not finish in time both raise
				// GlobalLoadException naming the parameter.
				if (left <= 0 || !requestAndWait(new TorrizaParameterReadRequest(p, false, PP_TIMEOUT, PP_TRIES), (int) left)) {
					throw new GlobalLoadException(messages.msg("TorrizaEngine.load_timeout", p.getName()));
				}
			}
		}
	}

	/** Torriza engines keep no named lists. */
	@Override
	public MapK<String, ? extends Collection<? extends SGlobal>> getNamedLists() {
		return null;
	}

	// ------------------------------------------------------------------ signals

	@Override
	public synchronized Set<SSignal> getSignals() {
		if (signals == null) {
			// Built once from createSignalsSet, which subclasses extend, and wrapped so callers
			// cannot change it.
			signals = Collections.unmodifiableSet(createSignalsSet());
		}
		return signals;
	}

	/** @return a new set of this engine's signals; engines add theirs to the base's set */
	protected Set<SSignal> createSignalsSet() {
		return new LinkedHashSet<SSignal>();
	}

	@Override
	public SSignal getSSignalById(int id) {
		for (SSignal s : getSignals()) {
			if (s.getId() == id) {
				return s;
			}
		}
		return null;
	}

	@Override
	public void addWatchedOnRequestSSignal(SSignal signal) {
		watchedOnRequestSignals.add(signal);
	}

	@Override
	public void removeWatchedOnRequestSSignal(SSignal signal) {
		watchedOnRequestSignals.remove(signal);
	}

	// ------------------------------------------------------------------ identification

	@Override
	public String getVin() {
		return vin;
	}

	protected void setVin(String vin) {
		this.vin = vin;
	}

	/** @return the engine serial number, kept in the module as a parameter */
	@Override
	public String getEngineSerialNumber() {
		TorrizaParameter p = findSParameter(ENGINE_SERIAL_NUMBER_BLOCK, 0);
		// Uses the cached value, or else reads it from the module through getFreshValue; the
		// result is null when the definition lacks the parameter or no value comes.
		Object value = p == null ? null : p.getCachedValue() != null ? p.getCachedValue() : p.getFreshValue();
		return value == null ? null : p.getValueInfo().rawToDisplayString(value).trim();
	}

	/** @return a global that names the engine's type */
	protected synchronized SGlobal getEngineTypeGlobal() {
		if (engineTypeGlobal == null) {
			ValueInfo valueInfo = new ValueInfo();
			valueInfo.setValidator(new StringValidator());
			// Id -1, with the definition's description as the constant value.
			engineTypeGlobal = new SGlobalConstant(-1, messages.msg("TorrizaEngine.engine_type"),
					messages.msg("TorrizaEngine.engine_type_description"), valueInfo, getDataEngine().getDescription());
		}
		return engineTypeGlobal;
	}

	/** @return true when the module answers with its software identification */
	@Override
	public boolean isSupportedEngine() {
		return getSoftwareID() != null;
	}

	// ------------------------------------------------------------------ listeners

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners the faults now known. */
	protected void sendUpdateFaults() {
		for (Listener l : listeners) {
			// getFaults is called once for each listener.
			l.updateFaults(getFaults());
		}
	}

	protected void sendParameterRemoved(SParameter parameter) {
		for (Listener l : listeners) {
			l.parameterRemoved(parameter);
		}
	}

	/** Tells the listeners tests are being stopped (true) or have been (false). */
	protected void sendStoppingNotify(boolean stopping) {
		for (Listener l : listeners) {
			l.cancelingEngineTest(stopping);
		}
	}

	/** Asks the module for its faults. */
	protected abstract void requestFaults();

	// ------------------------------------------------------------------ tests and features

	/** @return the tasks of the engine's test features */
	protected Collection<STask> getTasks() {
		List<STask> tasks = new ArrayList<STask>();
		ActuatorFeature actuator = getFeature(ActuatorFeature.class);
		KOERActuatorFeature koerActuator = getFeature(KOERActuatorFeature.class);
		CoolantControlFeature coolant = getFeature(CoolantControlFeature.class);
		KOERBBDeaerationFeature deaeration = getFeature(KOERBBDeaerationFeature.class);
		// Absent features and features without tasks are skipped, so the list may be empty.
		for (STask[] t : Arrays.asList(actuator == null ? null : actuator.getEngineTasks(),
				koerActuator == null ? null : koerActuator.getEngineTasks(), coolant == null ? null : coolant.getEngineTasks(),
				deaeration == null ? null : deaeration.getEngineTasks())) {
			if (t != null) {
				tasks.addAll(Arrays.asList(t));
			}
		}
		return tasks;
	}

	/** Marks the running tasks as stopped; the listeners hear of it before and after. */
	@Override
	public void stopTests(boolean wait) {
		// Tasks are only marked inactive; nothing is sent to the module here.
		sendStoppingNotify(true);
		for (STask task : getTasks()) {
			if (task.isActive()) {
				task.setActive(false);
			}
		}
		sendStoppingNotify(false);
	}

	/**
	 * The features the engine's definition gives: its tests (TorrizaData) and the particulate
	 * filter parameters where it has them.
	 */
	@Override
	public <T extends EngineFeature> T getFeature(Class<T> feature) {
		// A feature the definition lacks gives null.
		return feature.cast(getFeatures().get(feature));
	}

	/** Built on first use; the tests are given this engine to run on. */
	private synchronized MapK<Class<? extends EngineFeature>, EngineFeature> getFeatures() {
		if (features == null) {
			// Assigned before getTasks runs below, because getTasks calls getFeature, which
			// re-enters here and must find the map.
			features = TorrizaData.getEngineFeatures(getDataEngine());
			DPFFeature dpf = TorrizaDPFFeature.find(this);
			if (dpf != null) {
				// Added only when TorrizaDPFFeature.find returns a feature for this engine.
				features.put(DPFFeature.class, dpf);
			}
			for (STask task : getTasks()) {
				// Tasks are bound to this engine once, when the features are first built.
				task.setEngine(this);
			}
		}
		return features;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getDataEngine();
	}

	/**
	 * The engine's view of its endpoint: reads take the endpoint's packets, while each wait runs
	 * on an endpoint of its own, so a request does not take packets from the bus thread.
	 */
	private static final class EngineBus implements Bus {
		private final Bus endpoint;

		EngineBus(Bus endpoint) {
			this.endpoint = endpoint;
		}

		@Override
		public Bus clone() {
			// Returns a clone of the raw endpoint, not another EngineBus.
			return endpoint.clone();
		}

		@Override
		public boolean isRunning() {
			return endpoint.isRunning();
		}

		@Override
		public void setRunning(boolean running) {
			endpoint.setRunning(running);
		}

		@Override
		public Packet read(int timeout) {
			return endpoint.read(timeout);
		}

		@Override
		public void send(Packet p) {
			endpoint.send(p);
		}

		@Override
		public Packet sendAndWait(Packet p, Filter filter, int timeout, int tries) {
			// A fresh endpoint for each wait, stopped in finally even on an exception, so answers
			// are read there and not taken from the packet thread's endpoint.
			Bus waiter = endpoint.clone();
			try {
				return waiter.sendAndWait(p, filter, timeout, tries);
			} finally {
				waiter.setRunning(false);
			}
		}

		@Override
		public Packet wait(Filter filter, int timeout) {
			// As in sendAndWait, a short-lived endpoint that is always stopped after the wait.
			Bus waiter = endpoint.clone();
			try {
				return waiter.wait(filter, timeout);
			} finally {
				waiter.setRunning(false);
			}
		}
	}
}
