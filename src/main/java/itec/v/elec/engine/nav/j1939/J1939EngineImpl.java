/*
 * Drives one Torriza engine module over J1939 at address 0. Incoming packets go to processPacket,
 * which records when the module was last heard, feeds its signal groups and rebuilds the fault
 * list from every diagnostic message seen. Requests for on-request groups, diagnostic messages,
 * identification text and DM20 data are built by newRequest and are either sent or sent and
 * awaited; work that must run in order goes through the engine's request queue via enqueue. Fault
 * state lives in dmFaults, and the derived faults list is replaced whole only when it differs.
 * PPPacket wraps PP parameter commands, and its filter pairs each answer with its command.
 */
package itec.v.elec.engine.nav.j1939;

import com.torriza.vei.vehicle.elec.SFault.FaultStatus;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SSignal;

import itec.util.Factory;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.util.adapter.SAEString;
import itec.v.elec.J1939DataFault;
import itec.v.elec.SignalPoint;
import itec.v.elec.engine.EngineRequest;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.nav.TimestampCompositeSignal;
import itec.v.elec.engine.nav.TorrizaEngineImpl;
import itec.v.elec.engine.nav.TorrizaParameter;
import itec.v.elec.engine.nav.data.FaultData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * A Torriza engine on J1939. Its control module, at address 0, broadcasts the signal groups of
 * the engine's definition and its active faults (DM1), answers requests (PGN 0xEA00) for the
 * other groups and diagnostic messages, and takes PP commands on PGN 0xFFDD. A fault's status
 * follows from the diagnostic messages that report it, as {@link FaultData} tells.
 */
public class J1939EngineImpl extends TorrizaEngineImpl implements IJ1939Engine {

	private static final Logger log = Logger.getLogger(J1939EngineImpl.class);

	private static final int REQUEST_PGN = 0xEA00;
	private static final int ACKNOWLEDGEMENT_PGN = 0xE800;
	private static final int PP_PGN = 0xFFDD;
	/**
	 * These diagnostic message PGNs are used by name below. requestFaults requests every fault
	 * message except DM1, and clearFaults and requestDM20DataAsync request DM3 and DM20.
	 */
	private static final int DM1 = 65226, DM3 = 65228, DM20 = 49664;
	private static final int SOFTWARE_ID_PGN = 65242, VIN_PGN = 65260;
	/** PP command answers carry the return code here; program mode answers at byte 3. */
	private static final int PP_CODE = 4, PP_MODE_CODE = 3, PP_TOTAL_TATTLE_TALES = 5, PP_VALUE = 7;
	private static final byte PP_MODE = 0x6D, PP_READ = 0x72, PP_READ_TATTLE_TALE = 0x74, PP_WRITE = 0x77;
	/**
	 * SPN 190 supplies the speed that isRunning checks. A signal with SPN 959 causes
	 * createSignalsSet to add a TimestampCompositeSignal.
	 */
	private static final int ENGINE_SPEED_SPN = 190, SECONDS_SPN = 959;
	private static final double RUNNING_RPM = 300;
	/** The module has timed out when it is not heard for this long, in ms. */
	private static final int TIMEOUT = 10000;

	private EngineType dataEngine;
	private List<J1939SignalGroup> signalGroups;
	/**
	 * Assigned only in createSignalsSet, which is why processPacket and getSignalGroups call
	 * getSignals before reading these fields.
	 */
	private Map<Integer, J1939SignalGroup> signalGroupsById;
	/** The faults of the latest message of each kind and module, by PGN and source address. */
	private final Map<Integer, List<J1939Fault>> dmFaults = new ConcurrentHashMap<Integer, List<J1939Fault>>();
	/**
	 * The list is always swapped whole. Its fault objects are shared with dmFaults, though, and
	 * their status is set again on each update.
	 */
	private volatile List<J1939Fault> faults = Collections.emptyList();
	/**
	 * Starts at Long.MAX_VALUE so that, before the module is first heard, the elapsed time is
	 * negative and the engine does not count as timed out.
	 */
	private volatile long lastResponseTime = Long.MAX_VALUE;
	private volatile boolean timedOut;
	/**
	 * Kept once an answer arrives. A failed request leaves it null, so the next call asks again.
	 */
	private volatile String softwareID;

	public J1939EngineImpl() {
	}

	public J1939EngineImpl(EngineType dataEngine) {
		this.dataEngine = dataEngine;
	}

	@Override
	public EngineType getDataEngine() {
		return dataEngine;
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.J1939;
	}

	@Override
	public int getAddress() {
		return 0;
	}

	// ------------------------------------------------------------------ signals

	/**
	 * Adds a signal for each signal point of the definition, grouped by message, and the ECM's
	 * date and time where the module sends it.
	 */
	@Override
	protected Set<SSignal> createSignalsSet() {
		Set<SSignal> set = super.createSignalsSet();
		// A TreeMap keeps the groups in ascending PGN order for getSignalGroups. Signal points
		// that share a PGN share one group.
		Map<Integer, J1939SignalGroup> groups = new TreeMap<Integer, J1939SignalGroup>();
		for (SignalPoint sp : getDataEngine().getSignalPoints()) {
			J1939SignalGroup group = groups.get(sp.getSignalPgn().getId());
			if (group == null) {
				group = new J1939SignalGroup(sp.getSignalPgn());
				groups.put(group.getId(), group);
			}
			J1939Signal signal = new J1939Signal(group, sp, this);
			set.add(signal);
			// One timestamp signal is added for each signal with SPN 959.
			if (signal.getId() == SECONDS_SPN) {
				TimestampCompositeSignal timestamp = new TimestampCompositeSignal();
				timestamp.setEngine(this);
				set.add(timestamp);
			}
		}
		signalGroupsById = groups;
		signalGroups = Collections.unmodifiableList(new ArrayList<J1939SignalGroup>(groups.values()));
		return set;
	}

	/** @return the messages the engine's signals come in, by PGN */
	public List<J1939SignalGroup> getSignalGroups() {
		getSignals();
		return signalGroups;
	}

	/** Asks for a message the module sends only on request. */
	void requestSignalGroup(J1939SignalGroup group) {
		send(newRequest(group.getId()));
	}

	private Packet newRequest(int pgn) {
		// The wanted PGN travels as 3 bytes, lowest first. For example, 65260 (0xFEEC) gives EC FE
		// 00. The request goes from the service tool address to the module's address.
		return PacketImpl.newJ1939(false, REQUEST_PGN, Protocol.J1939.getServiceToolAddress(), getAddress(), 6, -1,
				new byte[] { (byte) pgn, (byte) (pgn >> 8), (byte) (pgn >> 16) });
	}

	/** @return the module's answer to a request for the PGN, or null */
	private Packet request(final int pgn) {
		// Only a packet with the same PGN from the module's address ends the wait. The answer is
		// null when every try goes unanswered.
		return sendAndWait(newRequest(pgn), new Bus.Filter() {
			@Override
			public boolean matches(Packet p) {
				return p.getId() == pgn && p.getSourceAddress() == getAddress();
			}
		}, PP_TIMEOUT, PP_TRIES);
	}

	private void enqueue(Runnable work) {
		enqueueRequest(asRequest(work));
	}

	/** @return a request that does the work, stamped now */
	protected static EngineRequest asRequest(final Runnable work) {
		return new EngineRequest() {
			private final long timeStamp = System.currentTimeMillis();

			@Override
			public void execute() {
				work.run();
			}

			@Override
			public long getTimeStamp() {
				return timeStamp;
			}
		};
	}

	/**
	 * Takes in the module's signal groups and every module's diagnostic messages; the tool's own
	 * packets are passed over.
	 */
	@Override
	public void processPacket(Packet packet) {
		// Packets the tool sent itself are dropped, which keeps its own requests out of signal and
		// fault processing.
		if (packet.getProtocol() != Protocol.J1939 || packet.getSourceAddress() == Protocol.J1939.getServiceToolAddress()) {
			return;
		}
		if (packet.getSourceAddress() == getAddress()) {
			// Any packet from the module, whatever its PGN, counts as hearing from it for
			// updateIsTimedOut.
			lastResponseTime = System.currentTimeMillis();
			getSignals();
			// Packets whose PGN matches no group of the definition are ignored here.
			J1939SignalGroup group = signalGroupsById.get(packet.getId());
			if (group != null) {
				group.update(packet);
			}
		}
		// Fault messages are taken from every source address, not just the engine's. Faults of
		// other modules are therefore kept too, kept apart by address in dmFaults.
		if (FaultData.getAllPossibleFaultDMs().contains(packet.getId())) {
			updateFaults(packet);
		}
	}

	// ------------------------------------------------------------------ faults

	private final Factory<J1939Fault> faultFactory = new Factory<J1939Fault>() {
		@Override
		public J1939Fault newObject() {
			// Each fault made here looks up its definition from the module address, SPN and FMI
			// set on it. The lookup therefore happens when it is asked for, after decodeFaults has
			// filled those fields.
			return new J1939Fault() {
				@Override
				public J1939DataFault getJ1939DataFault() {
					return getDataEngine().getJ1939Fault(getModuleAddress(), getSpnId(), getFmi());
				}
			};
		}
	};

	/**
	 * Keeps the faults of the message and works out again which faults the module has, and their
	 * statuses. The listeners hear of it when the faults changed.
	 */
	private synchronized void updateFaults(Packet packet) {
		// This method is synchronized, as is the clearing block in refreshFaults, so a clear and a
		// rebuild never interleave. The message's faults replace that message kind's earlier
		// faults from the same module.
		dmFaults.put(packet.getId() << 8 | packet.getSourceAddress(), J1939Fault.decodeFaults(faultFactory, packet));
		// reports collects, for each distinct fault (by compareTo), the PGNs of every message now
		// reporting it. latest picks the single object that will be published for it.
		Map<J1939Fault, Set<Integer>> reports = new TreeMap<J1939Fault, Set<Integer>>();
		Map<J1939Fault, J1939Fault> latest = new TreeMap<J1939Fault, J1939Fault>();
		for (Map.Entry<Integer, List<J1939Fault>> e : dmFaults.entrySet()) {
			for (J1939Fault f : e.getValue()) {
				Set<Integer> dms = reports.get(f);
				if (dms == null) {
					reports.put(f, dms = new HashSet<Integer>());
				}
				dms.add(e.getKey() >> 8);
				// A DM1 copy of a fault wins over copies from other messages, so its lamps and
				// occurrence count are the ones shown. Otherwise the first copy met in the map's
				// iteration order is kept.
				if (e.getKey() >> 8 == DM1 || !latest.containsKey(f)) {
					latest.put(f, f);
				}
			}
		}
		// The statuses are captured before the loop below, because setFaultStatus may act on the
		// very objects already in faults. A comparison made afterwards could then find no change.
		List<FaultStatus> published = new ArrayList<FaultStatus>();
		for (J1939Fault f : faults) {
			published.add(f.getFaultStatus());
		}
		List<J1939Fault> now = new ArrayList<J1939Fault>();
		for (Map.Entry<J1939Fault, Set<Integer>> e : reports.entrySet()) {
			// A fault whose set of reporting messages matches no status is left out of the
			// published list.
			FaultStatus status = getFaultStatus(e.getValue());
			if (status != null) {
				J1939Fault f = latest.get(e.getKey());
				f.setFaultStatus(status);
				now.add(f);
			}
		}
		// When the same objects appear in both lists, sameFaults cannot see a status change, so
		// the loop compares the new statuses with the ones captured earlier. The loop runs only
		// when the lists already match in length and faults.
		boolean changed = !sameFaults(faults, now);
		for (int i = 0; !changed && i < now.size(); i++) {
			changed = published.get(i) != now.get(i).getFaultStatus();
		}
		// Listeners are told only on a change, so repeated identical broadcasts cause no updates.
		if (changed) {
			faults = Collections.unmodifiableList(now);
			sendUpdateFaults();
		}
	}

	/**
	 * @return the status of a fault reported by these diagnostic messages: the one whose messages
	 *         all report it and which ignores the others; null when none fits
	 */
	static FaultStatus getFaultStatus(Set<Integer> dms) {
		// Statuses are tried in enum order, and the first one that fits wins. Example: for a
		// status that needs {A} and ignores {B}, reports {A, B} fit, because B is dropped before
		// checking that nothing else reports the fault. Reports {B} alone do not fit, because A is
		// missing. A status with no reporting set is never chosen.
		for (FaultStatus status : FaultStatus.values()) {
			Set<Integer> reporting = FaultData.getFaultDMs(status);
			if (reporting == null || !dms.containsAll(reporting)) {
				continue;
			}
			Set<Integer> others = new HashSet<Integer>(dms);
			others.removeAll(FaultData.getFaultIgnoreDMs(status));
			if (reporting.containsAll(others)) {
				return status;
			}
		}
		return null;
	}

	private static boolean sameFaults(List<J1939Fault> a, List<J1939Fault> b) {
		// The lists are compared position by position. This works because both are built in the
		// TreeMap's fault order. A different occurrence count also counts as a change.
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			J1939Fault x = a.get(i), y = b.get(i);
			if (x.compareTo(y) != 0 || x.getFaultStatus() != y.getFaultStatus()
					|| x.getOccurrenceCount() != y.getOccurrenceCount()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<J1939Fault> getFaults() {
		return faults;
	}

	/** Requests the diagnostic messages the module sends only on request. */
	@Override
	protected void requestFaults() {
		enqueue(new Runnable() {
			@Override
			public void run() {
				for (int dm : FaultData.getAllPossibleFaultDMs()) {
					// DM1 is skipped because the module broadcasts it. Each other message is sent
					// without waiting, and the answers arrive through processPacket.
					if (dm != DM1) {
						send(newRequest(dm));
					}
				}
			}
		});
	}

	@Override
	public void refreshFaults() {
		// Clearing under the lock keeps a concurrent updateFaults from mixing old messages into
		// the emptied state. Listeners then see an empty list until new messages arrive.
		synchronized (this) {
			dmFaults.clear();
			faults = Collections.emptyList();
		}
		sendUpdateFaults();
		requestFaults();
	}

	/**
	 * Asks the module to clear its previously active faults (DM3); when it acknowledges, the
	 * faults are read again.
	 */
	@Override
	public void clearFaults() {
		enqueue(new Runnable() {
			@Override
			public void run() {
				Packet ack = sendAndWait(newRequest(DM3), new Bus.Filter() {
					@Override
					public boolean matches(Packet p) {
						// The acknowledgement is matched on the PGN's upper byte only, since the
						// J1939 acknowledgement PGN carries a destination in its low byte. The
						// acknowledged PGN sits in bytes 5-7 and must be DM3.
						return (p.getId() & 0xFF00) == ACKNOWLEDGEMENT_PGN && p.getSourceAddress() == getAddress()
								&& p.getLength() >= 8 && p.get24(5) == DM3;
					}
				}, PP_TIMEOUT, PP_TRIES);
				// A control byte of 0 is a positive acknowledgement. Any other answer, or no
				// answer at all, is only logged, and the faults are not read again.
				if (ack != null && ack.get8(0) == 0) {
					refreshFaults();
				} else {
					log.info("The module did not clear its faults: " + ack);
				}
			}
		});
	}

	// ------------------------------------------------------------------ identification

	/** @return the VIN the module answers with, up to its '*' */
	@Override
	public String getVin() {
		// The module is asked only while no VIN is stored. A failed request leaves the VIN unset,
		// so a later call asks again.
		if (super.getVin() == null) {
			String vin = requestText(VIN_PGN);
			if (vin != null) {
				setVin(vin);
			}
		}
		return super.getVin();
	}

	/** @return the first field of the module's software identification */
	@Override
	public String getSoftwareID() {
		if (softwareID == null) {
			softwareID = requestText(SOFTWARE_ID_PGN);
		}
		return softwareID;
	}

	/** @return the first '*' delimited field of the module's answer, or null */
	private String requestText(int pgn) {
		Packet answer = request(pgn);
		if (answer == null) {
			return null;
		}
		// ISO-8859-1 maps each byte to one char, so the position of '*' in the text is its byte
		// position. Example: an answer "ABC*DEF*" yields "ABC" after filtering and trimming.
		String text = new String(answer.getData(), java.nio.charset.StandardCharsets.ISO_8859_1);
		int end = text.indexOf('*');
		return SAEString.filter(end < 0 ? text : text.substring(0, end)).trim();
	}

	/** @return the engine's type, its identification and its family rating code */
	@Override
	public List<SGlobal> getInfoGlobals() {
		List<SGlobal> list = new ArrayList<SGlobal>();
		list.add(getEngineTypeGlobal());
		// Parameters this engine lacks come back null and are skipped, so the list can hold fewer
		// than five entries.
		for (TorrizaParameter p : new TorrizaParameter[] { findSParameter(85, 0), findSParameter(88, 0),
				getECMSerialNumberParameter(), getEFRCParameter() }) {
			if (p != null) {
				list.add(p);
			}
		}
		return list;
	}

	@Override
	public void requestDM20DataAsync(final DM20DataCallback callback) {
		enqueue(new Runnable() {
			@Override
			public void run() {
				// This runs on the request queue, so the blocking wait does not hold up the
				// caller. The callback is always completed: with NO_RESPONSE and null data when
				// every try went unanswered.
				Packet answer = request(DM20);
				callback.complete(answer == null ? DM20DataCallback.Status.NO_RESPONSE : DM20DataCallback.Status.OK,
						answer == null ? null : new DM20Data(answer));
			}
		});
	}

	// ------------------------------------------------------------------ state

	/** @return true when the engine speed is above 300 rpm */
	@Override
	public boolean isRunning() {
		SSignal speed = getSSignalById(ENGINE_SPEED_SPN);
		Object raw = speed == null ? null : speed.getValue();
		// The raw value is converted to display units before the comparison. A missing signal, no
		// value yet, or a non-numeric display value all count as not running.
		Object rpm = raw == null ? null : speed.getValueInfo().rawToDisplay(raw);
		return rpm instanceof Number && ((Number) rpm).doubleValue() > RUNNING_RPM;
	}

	@Override
	protected void updateIsTimedOut() {
		// Example: last heard at time t and checked at t + 10001 ms gives timed out; exactly 10000
		// ms does not.
		timedOut = System.currentTimeMillis() - lastResponseTime > TIMEOUT;
	}

	@Override
	public boolean isTimedOut() {
		return timedOut;
	}

	// ------------------------------------------------------------------ PP commands

	/**
	 * A PP command on PGN 0xFFDD: the module's answer repeats its first two bytes.
	 */
	private final class PPPacket extends EnginePacket {
		PPPacket(byte[] data) {
			super(Protocol.J1939, PP_PGN, Protocol.J1939.getServiceToolAddress(), getAddress(), 6, data);
		}

		@Override
		public Bus.Filter getFilter() {
			return new Bus.Filter() {
				@Override
				public boolean matches(Packet p) {
					// An answer needs at least 5 bytes, enough to hold the return code at byte 4.
					// It must also echo the command's first two bytes, so answers to different
					// commands or blocks are not confused.
					return p.getSourceAddress() == getAddress() && p.getId() == PP_PGN && p.getLength() >= 5
							&& p.get8(0) == get8(0) && p.get8(1) == get8(1);
				}
			};
		}
	}

	/** Reads one level: command, block, start and end level. */
	@Override
	public EnginePacket createParameterRequestPacket(TorrizaParameter parameter, boolean tattletale) {
		byte level = (byte) parameter.getLevel();
		// The end level equals the start level, so exactly one level is read. The last four bytes
		// are all 0xFF.
		return new PPPacket(new byte[] { tattletale ? PP_READ_TATTLE_TALE : PP_READ, (byte) parameter.getBlock(), level, level,
				-1, -1, -1, -1 });
	}

	/**
	 * Writes one level: command, block, start and end level, 0 for the customer password or 0xFF
	 * for the tool's, the tool serial number (bytes 5-8), the password (9-16) and the value.
	 */
	@Override
	protected EnginePacket createParameterProgrammingPacket(TorrizaParameter parameter, byte[] password) {
		byte[] value = parameter.getValueAsBytes();
		// There are 17 fixed bytes before the value, so a 4-byte value gives a 21-byte packet.
		byte[] data = new byte[17 + value.length];
		// Force programming always uses the given password, even for a customer-programmable
		// parameter.
		boolean customer = parameter.isCustomerProgrammable() && !isForceProgramming();
		data[0] = PP_WRITE;
		data[1] = (byte) parameter.getBlock();
		data[2] = (byte) parameter.getLevel();
		data[3] = (byte) parameter.getLevel();
		data[4] = (byte) (customer ? 0 : 0xFF);
		System.arraycopy(TOOL_SN, 0, data, 5, 4);
		// The chosen password must hold at least 8 bytes, and TOOL_SN at least 4, for these
		// copies.
		System.arraycopy(customer ? getCustomerPassword() : password, 0, data, 9, 8);
		System.arraycopy(value, 0, data, 17, value.length);
		return new PPPacket(data);
	}

	/** Starts ('0') or ends ('1') program mode. */
	@Override
	protected EnginePacket getPPProgModePacket(boolean start) {
		return new PPPacket(new byte[] { PP_MODE, (byte) (start ? '0' : '1'), 'I', 'N', 'T', 0, -1, -1 });
	}

	@Override
	public int getReturnCode(Packet response) {
		// Program mode answers start with the mode command byte and keep their code at byte 3.
		// Every other answer keeps it at byte 4.
		return response.get8(response.get8(0) == PP_MODE ? PP_MODE_CODE : PP_CODE);
	}

	@Override
	public byte[] getValue(Packet response) {
		// The value is whatever follows byte 7. A response of 7 bytes or fewer gives an empty
		// array rather than a negative length.
		return response.getData(PP_VALUE, Math.max(0, response.getLength() - PP_VALUE));
	}

	@Override
	public int getTotalTattleTales(Packet response) {
		// Bytes 5-6 hold the count once the response reaches 7 bytes. A shorter response passes
		// 0xFFFF, and fixTotalTattleTales decides what that becomes.
		return fixTotalTattleTales(response.getLength() >= PP_VALUE ? response.get16(PP_TOTAL_TATTLE_TALES) : 0xFFFF);
	}
}
