/*
 * Drives a J1708 engine module at address 0x80. Requests are queued through enqueueRequest and
 * sent at least 50 ms apart under the bus lock. processPacket turns incoming traffic from that
 * module into updates: 0xc2 messages go to the fault list, and other ids are split into PID fields
 * that update the matching J1708Signals. Parameter reads and writes travel in EnginePacket frames.
 * Replies are decoded by command byte, so getCommand, getReturnCode and getValue must agree on the
 * frame layout built by createParameterRequestPacket.
 */
package itec.v.elec.engine.nav.j1708;

import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SSignal;
import com.torriza.vei.vehicle.uom.MarshalException;

import itec.util.Factory;
import itec.util.HashMapK;
import itec.util.MapK;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.util.adapter.SAEString;
import itec.v.StringValidator;
import itec.v.elec.J1708DataFault;
import itec.v.elec.PidItem;
import itec.v.elec.STask;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineRequest;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.nav.TorrizaEngine;
import itec.v.elec.engine.nav.TorrizaEngineImpl;
import itec.v.elec.engine.nav.TorrizaParameter;
import itec.v.elec.engine.nav.j1708.feature.IF36FlashFeature;
import itec.v.elec.engine.nav.j1708.feature.IF36KeyCycleMonitorFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class J1708Engine extends TorrizaEngineImpl implements IJ1708Engine {

	private static final Logger log = Logger.getLogger(J1708Engine.class);
	
	/**
	 * Shared between request threads and packet processing; updateFaultList changes entries in
	 * place and appends to it.
	 */
	private final List<J1708Fault> faults = Collections.synchronizedList(new ArrayList<J1708Fault>());
	
	public J1708Engine() {
	}
	
	public J1708Engine(EngineType engineType) {
		this();
		this.engineType = engineType;
	}

	@Override
	public void clearFaults() {
		// The queued request sends the clear command with up to 5 tries of 200 ms each. The local
		// list is emptied and faults re-requested only if byte 2 of the reply has bit 0x80 set, so
		// the list is otherwise left as it was.
		enqueueRequest(new EngineRequest()
		{
			private final long timeStamp = System.currentTimeMillis();
			public long getTimeStamp()
			{
				return timeStamp;
			}
			public void execute() {
				ClearFaultsPacket packetRequest = new ClearFaultsPacket(J1708Engine.this);
				Packet packetResponse = sendAndWait(packetRequest, packetRequest.getResponseFilter(), 200, 5);
				if (packetResponse != null)
				{
					// decode faults data byte
					int diagCode = packetResponse.get8(2);
					
					if ((diagCode & 0x80) != 0)
					{
						getFaults().clear();
						sendUpdateFaults();
						requestFaults();
					}
				}
			}
		});
	
	}

	@Override
	public List<J1708Fault> getFaults() {
		return faults;
	}
	@Override
	public List<SGlobal> getInfoGlobals(){
		// Entries are added in a fixed order; callers that show them get that order.
		List<SGlobal> list = new ArrayList<SGlobal>();
		list.add(getEngineTypeGlobal());
		list.add(getSSignalById(124000));
		list.add(findSParameter(82,1));
		list.add(findSParameter(85,0));
		list.add(findSParameter(88,0));
		list.add(findSParameter(82,0));
		list.add(findSParameter(82,5));
		list.add(findSParameter(83,2));
		list.add(findSParameter(83,0));
		list.add(findSParameter(83,1));
		
	return list;
	}

	@Override
	public String getSoftwareID() {
		// Looks for MID 128 carrying PID 240. The filter's offset and length mark where the text
		// sits in the data. The method returns null when there is no reply or the data is shorter
		// than offset plus length.
		MIDFilter filter = new MIDFilter(128, getJ1708Signal(240));
		Packet packet = getBus().sendAndWait(new PidRequestPacket(240), filter, 500, 3);
		if (packet != null) {
			byte[] data = packet.getData();
			if ((data != null) && (data.length >= (filter.getLength() + filter.getOffset()))) {
				String str = SAEString.filter(new String(data, filter.getOffset(),
						filter.getLength())).trim();
						log.debug("Success getting software id: " + str);
						return str;
			}
		}
		return null;
	}

	@Override
	public String getVin() {
		// Reads the VIN from signal 123700 only while no VIN is stored, so the value is cached
		// after the first non-null read; the signal value must be a String or the cast fails.
		if (super.getVin() == null) {
			SSignal signal = getSSignalById(123700);
			if (signal != null) {
				Object value = signal.getValue();
				setVin((String) value);
			}
		}
		return super.getVin();
	}

	/**
	 * Filled only by createSignalsSet, one group per PID id; processPacket reads it directly to
	 * find PID boundaries.
	 */
	private final Map<Integer,J1708SignalGroup> signalGroups = 
		new HashMap<Integer,J1708SignalGroup>();
	private MapK<Integer,Collection<J1708Signal>> pidMap;

	/**
	 * Only an empty map prompts the getSignals call, so groups are never rebuilt once present.
	 */
	public Collection<? extends J1708SignalGroup> getSignalGroups() {
		if (signalGroups.isEmpty())
		{
			getSignals();
		}
		return signalGroups.values();
	}

	@Override
	protected J1708Engine.EnginePacket createParameterProgrammingPacket(TorrizaParameter parameter, byte[] password) {
		try {
			// marshalLength is in bits and the value is written at bit 18*8, so a 16-bit value
			// gives 18 + 2 = 20 bytes and data[0] = 19. Bytes 1–5 carry the command, block, level
			// twice and a flag; bytes 6–9 carry TOOL_SN; bytes 10–17 carry the password; the value
			// starts at byte 18.
			byte[] data = new byte[18 + (parameter.getValueInfo().marshalLength(parameter.getValue()) / 8)];
			data[0] = (byte) ((data.length - 1) & 0xff);
			data[1] = (byte) 0x77;
			data[2] = (byte) parameter.getBlock();
			data[3] = (byte) parameter.getLevel();
			data[4] = (byte) parameter.getLevel();
			// The flag is 0 exactly when the customer password is used below and 0xff when the
			// caller's password is used; the two conditions must stay identical.
			data[5] = (byte) (parameter.isCustomerProgrammable() && (!isForceProgramming()) ? 0 : 0xff );
			System.arraycopy(TOOL_SN, 0, data, 6, 4);
			if (parameter.isCustomerProgrammable() && (!isForceProgramming()))
			{
				System.arraycopy(getCustomerPassword(), 0, data, 10, 8);
			}
			else
			{
				System.arraycopy(password, 0, data, 10, 8);
			}
            parameter.getValueInfo().marshalRaw(parameter.getValue(), data, 18 * 8);
            return new EnginePacket(data);
		} catch(MarshalException e) {
			throw new Error("Failed to create programming packet", e);
		}
	}

	@Override
	protected TorrizaEngine.EnginePacket getPPProgModePacket(boolean start) {
		// The frame is the count 2, then 'm', then '0' to start or '1' to end; processPacket
		// treats an incoming '1' as the module ending the mode itself.
		return new EnginePacket(new byte[]{2, (byte)0x6d, (start ? (byte)'0' : (byte)'1')});
	}

	
	//********************************************   PKTS SECTION   ****************************************************
	
	private static class PidRequestPacket extends PacketImpl {
		public PidRequestPacket(int id) {
			super(Protocol.J1708, 0x80, 0xac, 0x80, 8, 3);
			set8(0, id);
			set8(1, 0x80);
		}
	}
	
	public static class EnginePacket extends TorrizaEngine.EnginePacket {
		public EnginePacket(byte[] data) {
			// One byte longer than the payload, because offset 0 holds 0x80 and the payload starts
			// at offset 1. Payload byte 1 (the command) therefore lands at offset 2 and byte 2
			// (the block) at offset 3.
			super(Protocol.J1708, 0xfe, 0xac, 0x80, 8, new byte[(data != null ? data.length : 0) + 1]);
			set8(0, 0x80);
			if(data != null) setData(1, data, 0, data.length);
		}

		@Override
		public Bus.Filter getFilter() {
			return new Bus.Filter() {
				public boolean matches(Packet response) {
					// A reply must come from 0x80 with the same id, command and block as the
					// request, which keeps replies for other blocks from being taken.
					return response.getSourceAddress() == 0x80
							&& response.getId() == EnginePacket.this.getId() 
							&& response.get8(2) == EnginePacket.this.get8(2)
							&& response.get8(3) == EnginePacket.this.get8(3);
				}
			};
		}
	}

	@Override
	public int getTotalTattleTales(Packet response) {
		// The raw count is the 16-bit field at offset 7 of the reply, passed through
		// fixTotalTattleTales.
		return fixTotalTattleTales(response.get16(7));
	}
	
	@Override
	public EnginePacket createParameterRequestPacket(TorrizaParameter parameter, boolean tattletale) {
		// Count byte 4 followed by 't' (0x74) for a tattletale read or 'r' (0x72) for a value
		// read, then block and level twice; getValue decodes the reply by the same letter.
		EnginePacket packet = new EnginePacket(new byte[]{ 4, (byte)(tattletale ? 0x74 : 0x72),
	            (byte)parameter.getBlock(), (byte)parameter.getLevel(), (byte)parameter.getLevel(),
	            });
		return packet;
	}

	@Override
	protected Set<SSignal> createSignalsSet()
	{
		Set<SSignal> set = super.createSignalsSet();
		for (PidItem pi : getDataEngine().getPidItems())
		{
			// Signals sharing a PID share one group, so the map ends up with one entry per
			// distinct PID id.
			J1708SignalGroup sg = signalGroups.get(pi.getPid().getId());
			if (sg == null)
			{
				sg = new J1708SignalGroup(pi.getPid());
				signalGroups.put(pi.getPid().getId(),sg);
			}
			set.add(new J1708Signal(sg, pi, this));
		}
		return set;
	}
	

	private final Factory<J1708Fault> faultFactory = new Factory<J1708Fault>() {

		public J1708Fault create() {
			// Each fault looks up its description by module address, SID, PID and FMI on first use
			// and keeps it. A null result is not cached, so the lookup repeats on the next call.
			return new J1708Fault() {
				private J1708DataFault cachedFault = null; 
				public J1708DataFault getJ1708DataFault() {
					if(cachedFault == null)
						cachedFault = getDataEngine().getJ1708Fault(getModuleAddress(), getSid(), getPid(), getFmi());
					return cachedFault;
				}
			};
		}
		@Override
		public J1708Fault newObject() {
			return create();
		}
	};

	/**
	 * Built once on first use from getSignals and never rebuilt; synchronized so two packet
	 * threads do not build it twice.
	 */
	private synchronized MapK<Integer,Collection<J1708Signal>> getPidMap() {
		if(pidMap == null) {
			pidMap = new HashMapK<Integer,Collection<J1708Signal>>();
			Collection<? extends SSignal> sigs = getSignals();
			if(sigs != null) {
				for(SSignal sSignal: sigs) {
					if(sSignal instanceof J1708Signal) {
						J1708Signal j1708Signal = (J1708Signal) sSignal;
						PidItem pidItem = j1708Signal.getPidItem();
						int pidId = pidItem.getPid().getId ();
						Collection<J1708Signal> pidSignals = pidMap.getK(pidId);
						if(pidSignals == null) {
							pidSignals = new ArrayList<J1708Signal>();
							pidMap.put(pidId, pidSignals);
						}
						pidSignals.add(j1708Signal);
					}
				}
			}
		}
		return pidMap;
	}

	@Override
    public void processPacket(Packet packet)
    {

		if(packet.getProtocol() != Protocol.J1708) return;
		
		if(packet.getSourceAddress() != 0x80) return;

		if(packet.getSourceAddress() != Protocol.J1939.getServiceToolAddress()) lastResponseTime = System.currentTimeMillis();

		if(packet.getSourceAddress() != 0x80) return;
        
        // An unrequested 'm' reply with '1' means the module left PP programming mode, so the
        // local mode state is reset before any other handling.
        if (packet.getId() == 0x6d && packet.get8(1) == '1')
        {
        	setLstPPModeMsgTime(-1, packet.getSystemTime());
        	setInPPProgMode(null, false);
        	log.info("Unexpected end of PP Prog Mode:" + getPPMessage(getReturnCode(packet)));
        	return;
        }

        switch(packet.getId())
        {
        case 0xc2:
        	updateFaultList(packet);
        	break;

        case 0xc0:
		case 0xc3:
        case 0xc4:
        case 0xc5:
        case 0xc6:
        // Ignore
        	break;
        case 0xfe:
        	// Ignore
        	break;
        default:
            // The packet id is the first PID, so it is put in front of the payload and the whole
            // array is parsed as PID, [length], value fields.
            byte[] data = new byte[packet.getLength() + 1];
            data[0] = (byte) packet.getId();
            System.arraycopy(packet.getData(0, packet.getLength()), 0, data, 1, packet.getLength());

            // Example: id 84 with a fixed 1-byte PID and payload [0x20] gives data [84, 0x20]. b =
            // 84, byteLength = 1, and the buffer [0x20] goes to every signal of that PID. When a
            // byte has no group, or is the last byte, the loop only logs it and moves on one byte.
            for (int i = 0; i < data.length; ) {
            	int b = data[i++] & 0xff;
            	J1708SignalGroup group = signalGroups.get(b);
            	if(group == null || i >= data.length) {
            		log.warn("Invalid J1708 packet found:" + packet);
            		continue;
            	}
            	try {
            		// A negative PID length means a variable-length field, whose size is the next
            		// byte (0–255).
            		int byteLength = (group.getPid().getLength() < 0) ? (data[i++] & 0xff) : group.getPid().getLength();
            		if(byteLength < 0) byteLength = 0x80;
            		// Truncated to what remains, so a short packet yields a shorter buffer rather
            		// than an exception.
            		byte[] buffer = new byte[Math.min(data.length - i, byteLength)];
            		System.arraycopy(data, i, buffer, 0, buffer.length);
            		i += buffer.length;
            		Collection<J1708Signal> signals = getPidMap().getK(group.getId());
            		if(signals != null)
            			for(J1708Signal s : signals)
            				s.update(buffer);
            	} catch (RuntimeException e) {
					log.warn("Error while processing PID " + group.getId() + " and packet " + packet, e);
            	}            	
            }
            break;
        }
    }

	private void updateFaultList(Packet packet) {
		// Faults are merged: a decoded fault equal by compareTo to a stored one updates its status
		// and occurrence count, and other faults are appended. Listeners are notified once per
		// packet, and only when something was decoded.
		List<J1708Fault> newFaults = J1708Fault.decodeFaults(faultFactory, packet);

		if (newFaults != null && newFaults.size() > 0)
		{
			nextNewFault:
			for (J1708Fault newFault : newFaults)
			{
				List<J1708Fault> oldFaults = getFaults();
				for (J1708Fault oldFault : oldFaults)
				{
					if (oldFault.compareTo(newFault) == 0)
					{
						if (oldFault.getFaultStatus() != newFault.getFaultStatus())
						{
							// Set status if changed
							oldFault.setFaultStatus(newFault.getFaultStatus());
						}
						oldFault.setOccurrenceCount(newFault.getOccurrenceCount());
						continue nextNewFault;
					}
				}
				// Add fault to list if not found in old list
				getFaults().add(newFault);
			}
			sendUpdateFaults();			
		}
	}

	@Override
	protected void requestFaults() {
		enqueueRequest(new EngineRequest()
		{
			private final long timeStamp = System.currentTimeMillis();
			public long getTimeStamp()
			{
				return timeStamp;
			}
			public void execute() {
		        	// PID 194 asks the module for its fault list, which arrives as 0xc2 and goes
		        	// through updateFaultList.
		        	send(new J1708Engine.PidRequestPacket(194));
			}
		});
	}
	
	private void stopTests() {
		int stopTestsId = 0x30;
		Packet packet = PacketImpl.newPacket(Protocol.J1708, 0xfe, 0xac, 0x80, 8, new byte[] {2, (byte) 0x30, (byte) 0x30});
		sendAndWait(packet, new Bus.Filter() {
			public boolean matches(Packet p) {
				// && binds tighter than ||, so the reply must be 0x31 at byte 2, or 0x30 at byte 2
				// together with 0x30 at byte 3. The matched packet itself is discarded.
				return p.getSourceAddress() == 0x80 && p.getId() == 0xfe && p.get8(0) == 0xac &&
					(p.get8(2) == 0x31 || p.get8(2) == 0x30 && 0x30 == p.get8(3));
			}
		}, 1200, 3);

	}

	private boolean stopping = false;
	
	@Override
	public void stopTests(boolean wait) {
		// The flag keeps a second stop thread from starting while one runs. It is cleared before
		// the final notify, and every task still active is switched off after the stop command.
		if(!stopping) {
			stopping = true;
			new Thread(J1708Engine.class.getName() + " Stop Test") {
				public void run() {
					sendStoppingNotify(true);
					stopTests();
					for(STask test : getTasks()) if(test.isActive()) test.setActive(false);
					stopping = false;
					sendStoppingNotify(false);
				}
			}.start();
		}
	}

	@Override
	public boolean isRunning() {
		// A cloned bus is forced to receive so the check works even when the main bus is stopped,
		// and it is always stopped again in finally.
		Bus tempBus = getBus().clone();
		try {
			tempBus.setRunning(true); // Force packet rx
			MIDFilter filter = new MIDFilter(0x80, getJ1708Signal(0xbe));
			Packet packet = tempBus.wait(filter, 1000);
			if(packet == null) return false;
			// The raw value counts quarter rpm: 4800 gives 1200 rpm, which is above 300, so the
			// engine counts as running.
			int rpm = packet.get16(filter.getOffset()) / 4;
			return rpm > 300;
		} finally {
			tempBus.setRunning(false);
		}
	}

	private J1708Signal getJ1708Signal(int id) {
		for (SSignal ss : getSignals())
			if ((ss instanceof J1708Signal) && ((J1708Signal)ss).getPid().getId() == id)
					return (J1708Signal)ss;
		return null;		
	}

	@Override
	public EngineType getDataEngine() {
		return engineType;
	}
	private EngineType engineType;

	@Override
	public Protocol getProtocol() {
		return Protocol.J1708;
	}

	public void requestPid(final int id)
	{
		enqueueRequest(new EngineRequest()
		{
			private final long timeStamp = System.currentTimeMillis();
			public long getTimeStamp()
			{
				return timeStamp;
			}
			public void execute()
			{
	        	send(new J1708Engine.PidRequestPacket(id));
			}
		});
	}

	/**
	 * Starting at Long.MAX_VALUE makes now minus this negative, so updateIsTimedOut reports no
	 * timeout until the first response from 0x80.
	 */
	private long lastResponseTime = Long.MAX_VALUE;
	private boolean timedOut;

	private long lastRequestTime;

	@Override
	public void send(Packet packet)
	{
		checkLastRequestTime();
    	synchronized(getBusLock())
    	{
    		lastRequestTime = System.currentTimeMillis();
    		super.send(packet);
		}
	}
	private void checkLastRequestTime()
	{
		// Spaces requests at least 50 ms apart: last send at 1000, now 1020 gives a 30 ms sleep.
		// The sleep happens outside the bus lock, and an interrupt cuts it short.
		long sleep = lastRequestTime + 50 - System.currentTimeMillis();
		if (sleep > 0)
		{
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
	}

	@Override
	public Packet sendAndWait(Packet packet, Bus.Filter filter, int timeout, int tries)
	{
		checkLastRequestTime();
    	synchronized(getBusLock())
    	{
    		// The timestamp is set inside the lock, just before sending, so the next caller
    		// measures from the real send.
    		lastRequestTime = System.currentTimeMillis();
    		return super.sendAndWait(packet, filter, timeout, tries);
		}
	}

	protected boolean isParameterPacket(Packet response) {
		int command = getCommand(response);
        return command == 't' || command == 'r' || command == 'p' || command == 'w';
	}

	protected int getCommand(Packet response) {
		return response.get8(2);
	}

	@Override
	public int getReturnCode(Packet response) {
		if (isParameterPacket(response))
		{
			// Parameter replies ('t', 'r', 'p', 'w') carry the return code at offset 6 and 'm'
			// replies at offset 4; other commands give -1.
			return response.get8(6);
		}
		else if (getCommand(response) == 'm')
		{
			return response.get8(4);
		}
		return -1;
	}

	@Override
	public byte[] getValue(Packet response)
	{
		int command = getCommand(response);
		byte[] retArray = null;

		if (command  == 't')
		{
			// A tattletale value is the 2 bytes at offset 9; an 'r' value is every byte from
			// offset 9 on. Any other command gives null.
			retArray = response.getData(9, 2);
		}
		else if (command == 'r')
		{
			retArray = response.getData(9, response.getLength()-9);
		}

		return retArray;
	}

	@Override
	public void refreshFaults() {
		// Unlike clearFaults, this only empties the local list and asks again; the module's faults
		// are untouched.
		getFaults().clear();
		sendUpdateFaults();
		requestFaults();
	}

	@Override
	protected void updateIsTimedOut() {
		timedOut =  System.currentTimeMillis() - lastResponseTime > getTimeout();
	}
	
	@Override
	public boolean isTimedOut() {
		return timedOut;
	}
	private long getTimeout() {
		return 10000;
	}
	
	@Override
	public int getAddress() {
		return 0x80;
	}
	
	@Override
	public byte[] getECMSerialNumberPassword() {
		// The serial is trimmed and left-padded with spaces to 12 characters, so "12345" becomes
		// seven spaces then "12345", and is encoded with the platform default charset.
		return StringValidator.PaddingType.LEFT_SPACE.pad(getECMSerialNumberParameter().getValue().toString().trim(), 12).getBytes();
	}
	
	
	// FEATURES
	    @Override
	    public <T extends EngineFeature> T getFeature(Class<T> cls) {
	        // Flash and key-cycle features get a new instance on every call; other feature types
	        // go to the superclass.
	        if(EngineFlashFeature.class.isAssignableFrom(cls)) {
	            return cls.cast(new IF36FlashFeature(this));
	        } else if(KeyCycleMonitorFeature.class.isAssignableFrom(cls)) {
	           return cls.cast(new IF36KeyCycleMonitorFeature(this));
	        } else {
	           return super.getFeature(cls);
	        }
	    }
}
