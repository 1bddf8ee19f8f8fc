/*
 * Simulates a J1939 engine controller, with a J1708 side, on a packet bus so a diagnostic tool can
 * be run against it without a vehicle. The outer class is a J1939 engine whose signal set also
 * takes in the signals of a J1708 engine it creates on first use, and whose bus thread sends each
 * packet to one of the two engines by protocol. The nested J1939Simulator, handed out through
 * getFeature, plays the controller. Its run method starts a thread that answers requests and
 * commands, then one timer per broadcast rate that sends fault messages and signal groups whose
 * values drift a little on each send. The dispatch thread, the timer threads and short-lived test
 * threads share the active test id, the map of last values and the parameter write counter. main
 * builds a small window with an adapter menu, connects the adapter and runs the simulator on its
 * own clone of the bus.
 */
package itec.v.elec.engine.nav.j1939.specific;

import com.torriza.vei.gordon.password.PasswordGenerator;
import com.torriza.vei.vehicle.elec.SFault;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.elec.SSignal;
import com.torriza.vei.vehicle.uom.ILengthValidator;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;
import com.torriza.vei.vehicle.uom.MarshalException;

import itec.denim.DataAccess;
import itec.util.HashMapK;
import itec.util.Hex;
import itec.util.MapK;
import itec.util.Messages;
import itec.util.adapter.Bus;
import itec.util.adapter.BusException;
import itec.util.adapter.BusThread;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.util.adapter.RP1210A;
import itec.util.adapter.RP1210AMenuItem;
import itec.v.BCDStringValidator;
import itec.v.BCDValidator;
import itec.v.BooleanValidator;
import itec.v.ElapsedTimeValidator;
import itec.v.HexValidator;
import itec.v.IQAValidator;
import itec.v.ListValidator;
import itec.v.RangeValidator;
import itec.v.StringValidator;
import itec.v.ValueInfo;
import itec.v.ValueValidator;
import itec.v.elec.J1939DataFault;
import itec.v.elec.SignalPoint;
import itec.v.elec.engine.DEngine;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.feature.VETSFeature;
import itec.v.elec.engine.nav.TorrizaParameter;
import itec.v.elec.engine.nav.Resources;
import itec.v.elec.engine.nav.SEngineListenerImpl;
import itec.v.elec.engine.nav.data.VETSData;
import itec.v.elec.engine.nav.feature.TorrizaEDRFeature;
import itec.v.elec.engine.nav.i766.I766Engine;
import itec.v.elec.engine.nav.j1708.J1708Engine;
import itec.v.elec.engine.nav.j1708.J1708Signal;
import itec.v.elec.engine.nav.j1708.J1708SignalGroup;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;
import itec.v.elec.engine.nav.j1939.J1939Fault;
import itec.v.elec.engine.nav.j1939.J1939Signal;
import itec.v.elec.engine.nav.j1939.J1939SignalGroup;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.apache.log4j.Logger;

/** Simulator for J1939 Protocol.
*/
public class J1939SimEngine extends J1939EngineImpl {
	public J1939SimEngine() {
		super();
	}
	/**
	 * Keeps the given type for the parent class, but getDataEngine below looks its type up by name
	 * on every call, whatever type was passed here.
	 */
	public J1939SimEngine(EngineType dataEngine) {
		super(dataEngine);
	}
	@Override
	public EngineType getDataEngine() {
		// The lookup goes through the entity manager each time and is not cached, so the data
		// access layer must be ready before this is called.
		return EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM");
	}
	/**
	 * Null until getJ1708Engine first runs, which can happen through createSignalsSet or through
	 * the first J1708 packet on the bus thread.
	 */
	private J1708Engine j1708Engine;
	/**
	 * Creates the J1708 engine on first use with the type named "j1708SIM". It registers a
	 * listener so that parameter removals and fault updates from that engine come out through this
	 * engine's own notifications.
	 */
	private J1708Engine getJ1708Engine() {
		if (j1708Engine == null) {
			j1708Engine = new J1708Engine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1708SIM"));
			j1708Engine.addListener(getEngineListener());
		}
		return j1708Engine;
	}
	/**
	 * Builds a fresh listener on each call. Fault updates ignore the collection they are given and
	 * call sendUpdateFaults with no arguments, so this engine reports from its own state.
	 */
	private SEngine.Listener getEngineListener() {
		return new SEngineListenerImpl() {
			@Override public void parameterRemoved(SParameter pararmeter) {
				 sendParameterRemoved(pararmeter);
			}
			@Override public void updateFaults(Collection<? extends SFault> faults) {
				sendUpdateFaults();
			}
		};
	}
	/**
	 * The parent's set plus every J1708 signal, so a caller sees one set for both protocols. The
	 * first call creates the J1708 engine as a side effect.
	 */
	@Override public Set<SSignal> createSignalsSet() {
		Set<SSignal> signals = super.createSignalsSet();
		signals.addAll(getJ1708Engine().getSignals());
		return signals;
	}
	@Override
	public boolean isSupportedEngine() {
		return true;
	}
	/**
	 * Replaces the bus thread and then starts it, so setBusThread must come before start. J1939
	 * packets go to this engine's processPacket and J1708 packets to the J1708 engine; packets of
	 * any other protocol are dropped.
	 */
	protected void startBusThread() {
		setBusThread(new BusThread(getClass().getName(), getBus()) {
			@Override
			public void process(Packet packet) {
				if (packet.getProtocol() == Protocol.J1939) {
					processPacket(packet);
				} else if (packet.getProtocol() == Protocol.J1708) {
					getJ1708Engine().processPacket(packet);
				}
			}
		});
		getBusThread().start();
	}
	private static final Logger log = Logger.getLogger(J1939SimEngine.class);
	/**
	 * Text for the window title and the adapter menu is read from the Resources message bundle.
	 */
	private static final Messages messages = Messages.getMessages(Resources.class);
	/**
	 * Runs the simulator in its own window. The adapter and the simulator each get their own clone
	 * of one new bus, so packets go between the adapter and the simulator over that bus.
	 */
	public static void main(String[] args) throws Exception {
		final Bus bus = PacketBus.newInstance();
		final RP1210A adapter = new RP1210A(bus.clone());
		RP1210AMenuItem rp1210AMenu = new RP1210AMenuItem();
		// The menu item is tied to J1939Simulator as its key class.
		rp1210AMenu.setKeyClass(J1939Simulator.class);
		rp1210AMenu.setAdapter(adapter);
		JMenu menu = new JMenu();
		menu.setText(messages.msg("J1939SimEngine.cable"));
		menu.add(rp1210AMenu);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		JFrame frame = new JFrame();
		frame.setSize(new Dimension(400, 100));
		frame.setResizable(false);
		frame.setLocation(800, 800);
		frame.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		frame.setTitle(messages.msg("J1939SimEngine.title"));
		frame.setJMenuBar(menuBar);
		frame.setVisible(true);
		// Closing the window ends the process; the listener added below disconnects the adapter
		// first.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				try {
					// A BusException on disconnect is ignored, because the process exits anyway.
					adapter.disconnect();
				} catch (BusException ex) {
					//ignore
				}
			}
		});
		// The adapter is connected before the simulator starts sending on the bus.
		adapter.connect();
  	    // run returns once its threads and timers are started. Timers made with a name alone run
  	    // on threads that are not daemons, so they keep the process alive after main returns.
  	    new J1939Simulator().run(bus.clone());
	}
	/**
	 * Plays the engine controller on a bus: it answers requests, DM7 test commands, DCU messages
	 * and VETS polls, and broadcasts faults and signal groups on timers. run must come before any
	 * send, because the bus is only set there; stop ends all of it.
	 */
	public static class J1939Simulator implements SimulatedEngineFeature {
		private Bus bus;
		/**
		 * The engine whose signal groups this simulator answers for and broadcasts. It is created
		 * when the simulator is built, so building one needs the data access layer.
		 */
		private final J1939EngineImpl engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		/**
		 * The order matters: the dispatch thread starts first so requests are answered at once,
		 * and getValues fills the parameters and the rate lists before any timer can read them.
		 */
		@Override public void run(Bus bus) throws Exception {
			this.bus = bus;
			busThread = new MessageDispatchThread(this.bus);
			// As a daemon, the dispatch thread does not keep the process alive on its own.
			busThread.setDaemon(true);
			busThread.start();

			getValues();

			// Each rate gets its own Timer and so its own thread, so a slow pass at one rate does
			// not hold back the others.
			for (int i = 0; i < rates.length; i++) {
				final int rate = rates[i];
				timers[i] = new Timer(
					getClass().getName() + " " +rate + " messages");
				// The first run comes 5000 ms plus the rate after scheduling, then every rate ms;
				// for example the 20 ms timer first fires at 5020 ms. This staggers the first runs
				// of the rates.
				timers[i].schedule(
					new TimerTask() {
						public void run() {
							// Everything is caught because an exception escaping a TimerTask ends
							// the Timer's thread and stops that rate for good. The short sleep
							// spaces out repeated failures.
							try {
								sendMessages(rate);
							} catch (Throwable t) {
								log.warn("failure in simulator.  Ignoring.", t);
								try {
									Thread.sleep(50);
								} catch (InterruptedException ex) {
									// ignore
								}
							}
						}
					}, 5000 + rate, rate
				);
			}
		}

		/**
		 * Each step checks for null first, so calling stop before run, or calling it twice, does
		 * no harm. Cancelled timers stay in the array, and the bus is told to stop running last.
		 */
		@Override public void stop() {
			if (busThread != null) {
				busThread.end();
				busThread = null;
			}
			for (Timer timer : timers) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
			if (bus != null) {
				bus.setRunning(false);
			}
		}

		/**
		 * A fault with no J1939 data fault behind it, used only to build lamp and fault bytes for
		 * the fault messages.
		 */
		private static final class SimulatedFault extends J1939Fault {
			@Override public J1939DataFault getJ1939DataFault() {
				return null;
			}
		}
	    /**
	     * Public, and the first field of the software id string below.
	     */
	    public static final String partNumber = "466HM2U8";
	    /**
	     * A proprietary PGN; a request for it is answered with the model string.
	     */
	    private static final int modelPgn = 0xFF9C;
	    /**
	     * Source address of most J1939 responses. The dispatch thread drops J1939 packets from
	     * address 0, so the simulator does not answer its own sends.
	     */
	    private static final int nullAddress = 0;
	    /**
	     * Source address of every J1708 send; the dispatch thread drops J1708 packets from this
	     * same value, 0x80.
	     */
	    private static final int j1708Address = 0x80;
	    private static final String manufacturerCode = "INT";
	    private static final String uniqueSerial = "570g451fSIM";
		public static final String vehicleId = "466HM2U3000000";
	    /**
	     * Fields joined with '*' and ended with "**", sent as the answer to a request for PGN
	     * 65259.
	     */
	    private static final String identityString = manufacturerCode + "*" + uniqueSerial + "*" + vehicleId + "**";
	    /**
	     * The part number followed by further fields, each ended with '*', sent for PGN 65242.
	     */
	    private static final String softwareIdString = partNumber + "*PRF6PP50*M1372*ANZNHB00*M1372*";
	    private static final String modelString = "M1372*2000*3928C*7500 6X4*";
	    /**
	     * Test ids the DM7 handler accepts; 250 and 247 are passed to the DM30 reply, not run. The
	     * 65234 reply builds a bitmap from this list.
	     */
	    private final List<Integer> supportedTestIds = Arrays.asList(
	    	new Integer[] {1, 8, 13, 14, 15, 16, 17, 18, 19, 20, 34, 36, 37, 52, 55, 64, 250, 247}
	    );
		/**
		 * -1 means no test is running. It is set by the dispatch thread and cleared by
		 * stopActiveTest or by a test's own thread three seconds after it starts.
		 */
		private int activeTestId = -1;
		private MessageDispatchThread busThread;
		/**
		 * Broadcast periods in milliseconds. sendMessages also sends faults at 1000 and the
		 * on-request groups at 10000.
		 */
		private static final int[] rates = {10,20,50,100,200,250,500,1000,5000,10000};
		/**
		 * One timer per entry of rates, at the same index.
		 */
		private final Timer[] timers = new Timer[rates.length];
		/**
		 * Routes packets from the bus. J1939 packets to address 61 go to the DCU handler and all
		 * other J1939 packets to process1939; J1708 packets go to process1708.
		 */
		private final class MessageDispatchThread extends BusThread {
			private MessageDispatchThread(Bus bus) {
				super(J1939Simulator.MessageDispatchThread.class.getName(), bus);
			}
			@Override public void process(Packet message) {
				if (message.getProtocol() == Protocol.J1939) {
					if (message.getSourceAddress() == 0) {
						return;
					}
					if (message.getDestinationAddress() == 61) { //DCU
						process1939DCU(message);
					} else {
						process1939(message);
					}
				} else if (message.getProtocol() == Protocol.J1708) {
					if (message.getSourceAddress() == 0x80) {
						return;
					}
					process1708(message);
				}
			}
		}
	    /**
	     * Only id 0x80 is answered: the first data byte is used as the PGN of a one-byte reply
	     * holding 0x45. For example, a first byte of 0xF3 gives a reply with id 0xF3. Any other id
	     * is ignored.
	     */
	    private void process1708(Packet message) {
	    	int id = message.getId();
	    	switch (id) {
	    		case 0x80:
	    			int reqId = message.get8(0);
	    			send(newJ1708ResponsePacket(reqId, new byte[] {0x45}));

	    			break;
	    		default:
	    			break;
	    	}
		}
		/**
		 * Answers as the DCU at address 61: requests for PGN 65227, test result requests on 0xFF94
		 * and commands on 0xe33d. Every other id, and every other requested PGN, gets no reply.
		 */
		private void process1939DCU(Packet message) {
			// A PDU1 frame from the adapter has its destination apart from its id: join the two.
			int id = message.getId() < 0xf000 ? (message.getId() & 0xff00) | message.getDestinationAddress() : message.getId();
			if (id == 0xea3d) { //Request
				// The requested PGN is in the first three data bytes, read by get24.
				int reqPgn = message.get24(0);
				Packet packet = null;
				switch (reqPgn) {
		            case 65227:
		            	packet = getDCUInActiveFaults();
		            	break;
		            default:
		            	return;
				}
				send(packet);
			} else if (id == 0xFF94) {
				// 0xFF94 is 65428. The reply holds test results from address 61 for the test id in
				// the first data byte.
				send(testResultsPacket(61, 65428, message.getData()[0]));
			} else if (id == 0xe33d) {
				// Answers at once with status 0 in byte 2 for the test id in the first data byte.
				// A separate thread sends the same message with status 18 three seconds later, so
				// the dispatch thread is not held up.
				send(PacketImpl.newPacket(Protocol.J1939, 65232, 61, 249, 0, new byte[] { message.getData()[0],0,0,-1,-1,-1,-1,-1 }));
				new Thread(J1939SimEngine.class.getName() + "Doser test completion message") {
					@Override public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException ex) {
							//ignore
						}
						send(PacketImpl.newPacket(Protocol.J1939, 65232, 61, 249, 0, new byte[] { message.getData()[0],0,18,-1,-1,-1,-1,-1 }));
					}
				}.start();
			}
		}
		/**
		 * Looks at the full id with no destination merged in, so a PDU1 command only matches a
		 * case when its low byte is 0, as in 0xe300 and 0xea00. Ids with no case get no reply.
		 */
		private void process1939(Packet message) {
	    	int id = message.getId();
	    	switch (id) {
	            // The reply has 0xFF in every byte except the test id in byte 0, 0 in byte 1 and a
	            // status in byte 2. For example, an unsupported id such as 2 gets status 1, while
	            // 8 with no test running gets 0 and starts a three-second test.
	            case 0xe300: {  // DM7 command
	            	if ((message.getId() & 0xff) != 0) {
	            		return;
	            	}
	            	byte[] data = new byte[8];
	            	Arrays.fill(data, (byte)-1);
	            	int testId = message.get8(0);
	            	data[0] = (byte) testId;
	            	data[1] = 0;
	            	if (!supportedTestIds.contains(testId)) {
	            		data[2] = 1;
	            	} else {
	            		if (testId == 250 || testId == 247) {
	            			sendDM30Packet(message, testId);
	            			return;
	            		}
	            		// A request for a different test aborts the running one first: for
	            		// example, 8 while 13 runs sends 13 with status 6 and then goes on with 8.
	            		if (activeTestId != -1 && testId != activeTestId) {
	            			stopActiveTest();
	            			if (testId >= 2 && testId <= 63) {
	            				activeTestId = -1;
	            			}
	            		}
	            		// Test 64 holds the dispatch thread for about 15 seconds in one-second
	            		// sleeps before replying with status 0, so no other packet is handled
	            		// meanwhile. An interrupted sleep is printed and the wait goes on.
	            		if (testId == 64) {
	            			long testStartTime = System.currentTimeMillis();
	            			while (System.currentTimeMillis() - testStartTime < 15000) {
	            				try {
	            					Thread.sleep(1000);
	            				} catch (InterruptedException ex) {
	            					ex.printStackTrace();
	            				}
	            			}
	            			data[2] = 0;
	            		} else if (activeTestId == -1) {
	            			data[2] = 0;
	            			activeTestId = testId;
	            			executeTest(testId);
	            		} else {
	            			// Status 15 is set but the method returns before the send, so a repeat
	            			// of the running test gets no reply.
	            			if (activeTestId == testId) {
	            				data[2] = 15;
	            				return;
	            			}
	            			data[2] = 0;
	            		}
	            	}
	            	send(newJ1939ResponsePacket(65232, data));
	            	break;
	            }
	            // The requested PGN is in the first three data bytes. Most cases build one packet
	            // that is sent after the switch; a few send on their own, and the default case
	            // returns without reaching that send.
	            case 0xea00: {  // J1939 Request
			        int reqPgn = message.get24(0);
			        Packet packet;
			        switch (reqPgn) {
			            case 40448:
			            	packet = getDM29Packet(reqPgn);
			            	break;
			            case 49664:
			            	packet = getDM20Packet();
			            	break;
			            case 64896:
			            	packet = getDM28Packet();
			            	break;
			            case 64898:
			            	packet = getDM27Packet();
			            	break;
			            case 64949:
			            	packet = getDM23Packet();
			            	break;
			            // 64950 falls through to 64951 and then to 65254. A request for 64950
			            // sends three messages, one for 64951 sends two, and each ends with the
			            // packet built in the 65254 case.
			            case 64950:
			            	send(PacketImpl.newJ1939(true, 64950, 0, 249, 6, System.currentTimeMillis(),
			            			Hex.decodeBytes("5C001C0100021C0101021C0120021C021B021C011C021C011D021C011E021C011F021C016E001C01AF001C02BE001C0260001C0154001C026C001C019E001C0233001C015E001C01AC001C0169001C01EB0D1C0184001C02E70A1C021B001C02D0031C015B001C01880D1C02B7001C02660018019D001C02AA0C1C02AE0C1C02AD001C02A4041C0139041C019C011C02B30C18029C061C02E50C1C0285051C0286051C0287051C0288051C0289051C028A051C028B051C028C051C02C1141C02CB141C015A151C029B0D1C01CD161C010A101D01E70C1D01E80C1D01FD0B1D02DF0C1D02DE0C1D02E00C1D02E60C1D01C4041D01BD041D011F101D0122101D01EF0B1B002B051B002C051B002D051B002E051B002F051B0030051B0031051B0032051B00630A190090121B00460A19009E121B00600F1B00C7141B008B021B008C021B008D021B008E021B008F021B0090021B0091021B0092021B00")));
			            	// falls through
			            case 64951:
			            	send(PacketImpl.newJ1939(true, 64951, 0, 249, 6, System.currentTimeMillis(),
			            			Hex.decodeBytes("5466000400FF7D7DB903ACD6D1DFDF68B82A0000000000C7F700000023442E5F5400000000000000000000000000608C608C801D00FDE21BEC043B0000000064006400640064006400640064006400000010720004549D000300FF7D7DB903ACD6D1DFDF00201D0000000000C7F7000000000A1DCAC800000000000000000000000000608C608CE01D00FDE01BEC043B0000000064006400640064006400640064006400000010720004545B000400FF7D7DB903ACD6D1DFDF00201D0000000000C6F7000000000A1DCAC800000000000000000000000000608C608CE01D00FDE21BEC043B0000000064006400640064006400640064006400000010720004543F0A0400FF7D7DB903ACD6D1DFDF00201D0000000000C6F7000000000A1DCAC800000000000000000000000000608C608CE01D00FDE21BEC043B00000000640064006400640064006400640064000000107200045484000300FF7D7DB903ACD6D1DFDF00201D0000000000C6F7000000000A1DFBA100000000000000000000000000608C608CE01D00FDE21BEC043B000000006400640064006400640064006400640000001072000454DC040500FF7D7DB903ACD6D1DFDF00201D0000000000C7F7000000000A1D5F5400000000000000000000000000608C608C201F00FDE21BEC043B00000000640064006400640064006400640064000000107200045479020500FF7D7DB903ACD6D1DFDF00201D0000000000C7F7000000000A1D5F5400000000000000000000000000608C608C201F00FDE21BEC043B0000000064006400640064006400640064006400000010720004546E000300FF7D7DB903ACD6D1DFDF68B82A0000000000C7F700000023442E5F5400000000000000000000000000608C608C801D00FDE21BEC043B000000006400640064006400640064006400640000001072000454AF000300FF7D7DB903ACD6D1DFDF68B82A0000000000C7F700000023442E5F5400000000000000000000000000608C608C801D00FDE21BEC043B000000006400640064006400640064006400640000001072000454AE000300FF7D7DB903ACD6D1DFDF68B82A0000000000C7F700000023442E5F5400000000000000000000000000608C608C801D00FDE21BEC043B0000000064006400640064006400640064006400000010720004")));
			            	// falls through
			            case 65254: {
			            	// Built from the current UTC time: seconds times 4, minute, hour,
			            	// month counted from 1, day of month times 4, the year minus 1985, and
			            	// two zero bytes. For example, second 30 gives 120 and day 15 gives
			            	// 60.
			            	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			            	byte[] data = new byte[8];
			            	data[0] = (byte)(cal.get(Calendar.SECOND) * 4);
			            	data[1] = (byte)cal.get(Calendar.MINUTE);
			            	data[2] = (byte)cal.get(Calendar.HOUR_OF_DAY);
			            	data[3] = (byte)(cal.get(Calendar.MONTH) + 1);
			            	data[4] = (byte)(cal.get(Calendar.DAY_OF_MONTH) * 4);
			            	data[5] = (byte)(cal.get(Calendar.YEAR) - 1985);
			            	data[6] = 0;
			            	data[7] = 0;
			            	packet = newJ1939ResponsePacket(65254, data);
			            	break;
			            }
			            case 65227:
			            	packet = getInactiveFaultPacket();
			            	break;
			            // Records the time of this request, which makes getInactiveFaultPacket
			            // send zeros for the next 10 seconds. The reply goes to 0xFF with control
			            // byte 0, then 0xFF twice, the requester's address and the requested PGN
			            // low byte first.
			            case 65228: {
			            	lastRequestTime = System.currentTimeMillis();
			            	byte[] data = new byte[8];
			            	data[0] = 0;
			            	data[1] = 0;
			            	data[2] = (byte)-1;
			            	data[3] = (byte)-1;
			            	// For example, a requester at 0xF9 asking for 65228 (0x00FECC) gets
			            	// 0xF9 in byte 4 and then 0xCC, 0xFE and 0x00.
			            	data[4] = (byte)message.getSourceAddress();
			            	data[5] = (byte)reqPgn;
			            	data[6] = (byte)(reqPgn >> 8);
			            	data[7] = (byte)(reqPgn >> 16);
			            	packet = PacketImpl.newPacket(Protocol.J1939, 59647, 0, 0xFF, 6, data);
			            	break;
			            }
			            case 65229: {
			            	// The name of the data engine picks the reply. Four listed names get
			            	// one entry of the VETSData list at a position fixed for this
			            	// simulator; "i766" gets a generated VETS packet; any other name gets
			            	// the fixed freeze frame packet.
			            	DEngine dataEngine = engine.getDataEngine();
			            	if (!dataEngine.getName().equals("i783") && !dataEngine.getName().equals("i770")
			            			&& !dataEngine.getName().equals("b764")
			            			&& !dataEngine.getName().equals("b718")) {
			            		if (dataEngine.getName().equals("i766")) {
			            			packet = getVETSPacketI766();
			            			break;
			            		}
			            		packet = getFreezeFramePacket();
			            		break;
			            	}
			            	packet = newJ1939ResponsePacket(65229,
			            			Hex.decodeBytes(VETSData.geti783i770VETSData()
			            			.get(geti783i770VETSDataPosition())));
			            	break;
			            }
			            case 65231:
			            	packet = getDM6Packet();
			            	break;
			            case 65234: {
			            	byte[] bytes = new byte[8];
			            	// Sets bit (id - 1) % 8 of byte (id - 1) / 8 for each supported id.
			            	// For example, 13 sets bit 4 of byte 1 (0x10) and 64 sets bit 7 of
			            	// byte 7, while 247 and 250 fall past the eighth byte and are skipped.
			            	for (int i = 0; i < supportedTestIds.size(); i++) {
			            		int index = (supportedTestIds.get(i) - 1) / 8;
			            		// only test ids that fit into the 8 byte bitmap
			            		if (index < bytes.length) {
			            			bytes[index] |= 1 << (supportedTestIds.get(i) - 1) % 8;
			            		}
			            	}
			            	packet = newJ1939ResponsePacket(reqPgn, bytes);
			            	break;
			            }
			            case 65236:
			            	packet = getDM12Packet();
			            	break;
			            case 65242:
			            	// The string's bytes go out as the payload; getBytes uses the platform
			            	// default charset.
			            	packet = newJ1939ResponsePacket(reqPgn, softwareIdString.getBytes());
			            	break;
			            case 65259:
			            	packet = newJ1939ResponsePacket(reqPgn, identityString.getBytes());
			            	break;
			            case 65260:
			            	packet = newJ1939ResponsePacket(reqPgn, "1SIMENGENVINI6ENG*".getBytes());
			            	break;
			            case modelPgn:
			            	packet = newJ1939ResponsePacket(reqPgn, modelString.getBytes());
			            	break;
			            default:
			        		// Any other PGN is looked up among the engine's signal groups by id.
			        		// If one is found, a single message is sent with drifted values, the
			        		// same way the timers send; otherwise there is no reply.
			        		J1939SignalGroup pgn = null;
			        		for (J1939SignalGroup sg : engine.getSignalGroups()) {
			        			if (sg.getId() == reqPgn) {
			        				pgn = sg;
			        				break;
			        			}
			        		}
			        		if (pgn != null) {
	    	    				sendMessage(pgn);
	    	    			}
	    	    			return;
			        }
			        send(packet);
			        break;
	            }
	            case 65428:
	            	// Test results from address 0 for the test id in the first data byte, with the
	            	// same layout as the DCU reply.
	            	send(testResultsPacket(0, 65428, message.getData()[0]));
	            	break;
	            case 65449:
	            	// A fixed payload decoded from hex, sent with the flag the 64950 and 64951
	            	// replies also set.
	            	send(PacketImpl.newJ1939(true, 65449, 0, 249,
	            			6, System.currentTimeMillis(),
	            				Hex.decodeBytes("000001690F013001000030010000F005010D0000F102000024260100080000004507200310000000020000008436124C071A00007776247B2B000000000000000309000003FF7F001A00C70606003E083D08000000000001000000000000000000000000000000000000000000000000000000000000000000C0030027A000782300C0030027A000732100C0030027A0006E2000C0030027A0006A1F00C0330027A000641D00C0330027A000761A00C0330026A000671600C0330026A000571200C0330026A000420F00C0030026A000410E00C0030026A000400C00C0030026A000410B00C0030426A0007C0A02C0030C23A0008F0B02C0030E23A0009B0C00C0030E23A000750C01C0030E24A000910F04C0030E24A000741101C0030E25A0008A1405C0030E25A000741500C0030E26A0007A1905C0030E26A0008A1C01C0030E26A000901E01C0030E26A000711E00C0030E27A000772205C0030E27A000862604C0030E27A0008C2802C0030E27A000902A00C0030E28A0006B2A05C0030E28A000752E06C0030028A000783000C0030048A12E752E00C0030048A12E722D00C0030048A12E732D01C0030048A12E742E01C0030048A12E742E00C0030048A12E742E00C0030048A12E732D00C0030048A12E742E00C0030048A12E742E00C0030048A12E742E00C0330028A02E6F2C00C0330028A02E672900C0330028A02E662601C0330027A02E732100C0330027A02E5D1B01C0330026A02E6E1800C0030026A02E67160008030026A02E7B1404C0030025A02E731200C0030025A02E600F00C0030324A02E840E01C0030124A02E8E0F00C0030024A02E8F0F00C0030124A02E840E00C0030024A02E790E00C0030024A02E7A0D00C0030024A02E6A0C00C0030124A02E720C01C0030024A02E680C00C0030324A02E870E02C0030524A02E871000C0030525A02E7A1202C0030025A02E801300C0030125A02E7D1301C0030125A02E7D1301C0030125A02E871401C0030125A02E8B1501C0030125A02E8D1500C0030425A02E911600C4030D26A02E711801C4030D26A02E811B03C0030C26A02E871C02C0030B26A02E901D01C0030626A02E701D01C4030A27A02E812205C0030D27A02E792203C0030E27A02E822503C0030E27A02E892702C0030D27A02E8F2902C0030C27A02E712A00C0030C28A02E6F2B06C0030928A02E772F06C0030028A02E762F00C00300E8A42E742E00C0030048A12E722D00C0030048A12E722D01C0030048A12E742D01C0030048A12E732E00C0030008A430762E03C0030008A4307C3103C0030048A1307B3100C0030008A4317D3101C0030048A1317D3100C0030048A1317D3100C00300E8A1307C3100C0330028A030773000C0330028A030652900C0330028A030742300C0330027A030601C00C0330027A030951700C0330025A030580F00C0330025A030450600C0330022A030420000C0330022A030430000C0330022A030420000C0330022A030420000C0330022A030420000C0330022A030430000C0330022A030440000C0330022A030430000C0330022A030440000C0330022A030430000C0330022A030430000C0330022A030430000C0330022A030420000C0330022A030420000C0330022A030420000C0330022A030420000C0330022A03042000002FFFF")
	            	));
	            	break;
	            case 65450:
	            	send(PacketImpl.newJ1939(true, 65450, 0, 249,
	            			6, System.currentTimeMillis(),
	            				Hex.decodeBytes("000002690F01F031FF054A00193704C4FF1052FF3F00FF00A6FF00FF100300FFFFFF0700FF1919191919197D7D0E7D81FFAFCFB7E0E0FFFFFFFF00FFFF3340FFFFD50CFF47FFFFFFFFFFFFFFFFFFFD0000FFFFFFFFFFFF3AFFFF230D0000000000000000000000000000000000000000000000000000000000C003992FA000160106C003992FA000150106C003992FA000150106C003992FA000150007C003992FA00017001CC003992FA000150109C003992FA000150206C003992FA000150106C003992FA000160001C003992FA00015000AC003992FA00017000DC003992FA00015020EC003992FA000150207C003992FA000150107C003992FA00017010AC003992FA00014020DC003992FA0001602002703992FA00015010AC003992FA00014010AC003992FA000150006C033992FA000150006C033992FA000150006C033992FA000150006C0339922A000150008C0039922A000150009C0039922A000150006C0039922A00017000AC0039922A000180300C0039922A0001D0511C0039922A00026060CC0039922A0002A070EC0039922A0002E080BC0039922A00029070DC0039922A00025060BC0039922A00026060CC0039922A00027070AC0039922A000220605C0039922A0001F0504C0039922A0001E0507C0039922A00024060BC0039922A000240702C0039922A000230607C0039922A00025060AC0039922A000230609C0039922A0001F050BC0039922A000170409C0039922A000180401C0039922A000160305C0039922A000150309C0039922A00019040AC0039922A000250618C0039922A0002E0800C0039923A000280915C0039923A000290B00C0039923A000230908C0039923A000200638C0039922A00023060DC0039922A000250700C0039922A00024060DC0039922A00025060BC0039922A000250708C0039922A0001A0500C0039922A000150408C0039922A000160304C0339922A000160204C0339922A000150004C0339922A000150005C0339922A000150004C0039922A000150006C003992FA000160008C003992FA000160008C003992FA000160109C003992FA000160201C003992FA0001A0305C003992FA000160204C003992FA000150205C003992FA000150206C033992FA000160004C033992FA000150004C033992FA000150004C0039922A000160007C0039922A000160007C0039922A00017010AC0039922A0001B0414C0039922A0002C0711C0039922A0002F0800C0039923A00023080DC0039923A000200705C0039923A0001B0700C0039923A000160504C0039923A000160504C0339923A000150205C0039923A000150006C0039922A000150008C0039922A000150006C0039922A000150008C0039922A000160004C0339922A000150005C0039922A000150004C0039922A000160007C0039922A000150008C0039922A000150003C0039922A000150105C0039922A000150105C0339922A000150005C0339922A000150005C0339922A000150006C0339922A000150005C0739920A000150007C0739920A000150005C0739920A000150005C0739920A000150005C0739920A000150005C0779920A000150005C0479920A000150005C0439920A00015000003409920A00005000003409920A00001000003409920A00001000003409920A000010000")
	            	));
	            	break;
	            case 65451:
	            case 65452:
	            	// Both ids get the same fixed eight bytes, each under its own id.
	            	send(PacketImpl.newJ1939(true, id, 0, 249,
	            			6, System.currentTimeMillis(),
	            			new byte[] { (byte)0x00,(byte)0x01,(byte)0x05,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff }
	            	));
	            	break;
	            // The sub-command is in byte 0. Component, composition and data polls and
	            // parameter writes are answered on PGN 65501; any other sub-command gets no reply.
	            case 0xffdd:  // VETS Request
			        switch (message.get8(0)) {
			            case 0x6d: {  // Component Poll
			    			// Echoes bytes 0 and 1, puts request byte 5 in byte 2 and 0 in byte 3,
			    			// and fills the rest with 0xFF.
			    			byte[] buf = new byte[8];
			    			buf[0] = (byte)message.get8(0);
			    			buf[1] = (byte)message.get8(1);
			    			buf[2] = (byte)message.get8(5);
			    			buf[3] = (byte)0;
			    			buf[4] = (byte)0xff;
			    			buf[5] = (byte)0xff;
			    			buf[6] = (byte)0xff;
			    			buf[7] = (byte)0xff;

			    			send(newJ1939ResponsePacket(65501, buf));
			    			return;
			            }
			            case 0x72: {  // Composition Poll
            		        	// Starts from the request's first eight bytes, with code 11 in
            		        	// byte 4 and the write counter low byte first in bytes 5 and 6.
            		        	// Byte 4 becomes 0 only when a parameter matches the block in byte
            		        	// 1 and the single level in bytes 2 and 3.
            		        	byte data[] = new byte[8];
            		        	message.getData(0, data, 0, 8);
            		        	data[4] = 11;
            		        	data[5] = (byte) totalTattleTales;
            		        	data[6] = (byte) (totalTattleTales >> 8);
            		        	int block = message.get8(1);
            		        	int levelStart = message.get8(2);
            		        	int levelEnd = message.get8(3);
            		        	// A range of levels is not looked up, so the reply keeps code 11.
            		        	if (levelStart == levelEnd) {
            	        			if (parameters != null) {
                    		        	for (SParameter sparam : parameters) {
                    		        		if (sparam instanceof TorrizaParameter) {
                    		        			TorrizaParameter param = (TorrizaParameter) sparam;
                        		        		if (param.getBlock() == block) {
                        		        			if (param.getLevel() == levelStart) {
                        		        				data[4] = 0;
                        		        				byte[] array = param.getValueAsBytes();
                        		        				// A value longer than one byte grows the reply to 7
                        		        				// + length bytes. For example, a four-byte value
                        		        				// gives an 11-byte reply with the value in bytes 7
                        		        				// to 10; a one-byte value just replaces byte 7.
                        		        				if (array.length > 1) {
                        		        					byte[] newData = new byte[7 + array.length];
                        				        			System.arraycopy(data, 0, newData, 0, 8);
                        				        			data = newData;
                        		        				}
                    				        			System.arraycopy(array, 0, data, 7, array.length);
                        		        				// Only the first matching parameter is used.
                        		        				break;
                        		        			}
                        		        		}
                    		        		}
                    		        	}
                    		        }
            		        	}

                    		    // The response is made with a zeroed buffer of the full length and
                    		    // then filled, so a reply longer than eight bytes keeps its size.
                    		    PacketImpl response = newJ1939ResponsePacket(65501, new byte[data.length]);
                    		    response.setData(0, data, 0, data.length);
                    		    send(response);
            		        	return;
			            }
			            case 0x74: {  // Data Poll
            		        	// Handled byte for byte like the composition poll: same header,
            		        	// same lookup by block and level, same growth for long values.
            		        	byte data[] = new byte[8];
            		        	message.getData(0, data, 0, 8);
            		        	data[4] = 11;
            		        	data[5] = (byte) totalTattleTales;
            		        	data[6] = (byte) (totalTattleTales >> 8);
            		        	int block = message.get8(1);
            		        	int levelStart = message.get8(2);
            		        	int levelEnd = message.get8(3);
            		        	if (levelStart == levelEnd) {
            	        			if (parameters != null) {
                    		        	for (SParameter sparam : parameters) {
                    		        		if (sparam instanceof TorrizaParameter) {
                    		        			TorrizaParameter param = (TorrizaParameter) sparam;
                        		        		if (param.getBlock() == block) {
                        		        			if (param.getLevel() == levelStart) {
                        		        				data[4] = 0;
                        		        				byte[] array = param.getValueAsBytes();
                        		        				if (array.length > 1) {
                        		        					byte[] newData = new byte[7 + array.length];
                        				        			System.arraycopy(data, 0, newData, 0, 8);
                        				        			data = newData;
                        		        				}
                    				        			System.arraycopy(array, 0, data, 7, array.length);
                        		        				break;
                        		        			}
                        		        		}
                    		        		}
                    		        	}
                    		        }
            		        	}

                    		    PacketImpl response = newJ1939ResponsePacket(65501, new byte[data.length]);
                    		    response.setData(0, data, 0, data.length);
                    		    send(response);
            		        	return;
			            }
			            case 0x77: {  // Parameter Write
            		        	// Echoes the request's first 7 bytes with the code in byte 4: 0 when the
            		        	// value is taken, 11 when no parameter has the block and start level, 1
            		        	// for a wrong customer password (byte 4 = 0) and 2 for a wrong tool
            		        	// password, which the tool makes from the ECM serial number, its serial
            		        	// number (bytes 5-8), the total tattle tales and the command. The
            		        	// password is bytes 9-16, the value from byte 17. A value taken counts one
            		        	// more tattle tale.
            		        	byte[] request = message.getData();
            		        	// The reply is the request's first seven bytes with the result
            		        	// code and the counter written in.
            		        	byte[] data = Arrays.copyOf(request, 7);
            		        	TorrizaParameter param = null, customerPassword = null, esn = null;
            		        	if (parameters != null) {
            		        		for (SParameter sparam : parameters) {
            		        			if (sparam instanceof TorrizaParameter) {
            		        				TorrizaParameter p = (TorrizaParameter) sparam;
            		        				// The scan does not stop early, so for each of the
            		        				// three the last matching parameter wins. The customer
            		        				// password is the one at block 99, level 0, and the
            		        				// serial number the one at block 66, level 1.
            		        				param = p.getBlock() == message.get8(1) && p.getLevel() == message.get8(2) ? p : param;
            		        				customerPassword = p.getBlock() == 99 && p.getLevel() == 0 ? p : customerPassword;
            		        				esn = p.getBlock() == 66 && p.getLevel() == 1 ? p : esn;
            		        			}
            		        		}
            		        	}
            		        	byte[] value = Arrays.copyOfRange(request, 17, request.length);
            		        	// The counter goes into the generated password low byte first,
            		        	// together with the serial number's bytes, request bytes 5 to 8,
            		        	// bytes 0 to 3 and the value.
            		        	byte[] password = request[4] == 0 ? customerPassword.getValueAsBytes()
            		        			: PasswordGenerator.generatePPPassword(esn.getValueAsBytes(), Arrays.copyOfRange(request, 5, 9),
            		        					new byte[] { (byte) totalTattleTales, (byte) (totalTattleTales >> 8) }, request[0],
            		        					request[1], request[2], request[3], value);
            		        	if (param == null) {
            		        		data[4] = 11;
            		        	} else if (!Arrays.equals(Arrays.copyOf(password, 8), Arrays.copyOfRange(request, 9, 17))) {
            		        		data[4] = (byte) (request[4] == 0 ? 1 : 2);
            		        	} else {
            		        		// The value bytes are turned into the parameter's type from
            		        		// offset 0 and stored.
            		        		param.setValue(param.getValueInfo().unmarshalRaw(value, 0));
            		        		// Taking a value changes the counter, so the next write needs
            		        		// a new tool password; the reply carries the counter after
            		        		// this increment.
            		        		totalTattleTales++;
            		        		data[4] = 0;
            		        	}
            		        	data[5] = (byte) totalTattleTales;
            		        	data[6] = (byte) (totalTattleTales >> 8);
            		        	send(newJ1939ResponsePacket(65501, data));
            		        	return;
			            }
			            default:
			            	return;
			        }
	            default:
	            	break;
			}
		}
	    /**
	     * Replies with eight bytes of 1 under the PGN that was requested.
	     */
	    private Packet getDM29Packet(int reqPgn) {
	        byte[] data = new byte[8];
	        for (int i = 0; i < data.length; i++) {
	        	data[i] = (byte)1;
	        }
	        return newJ1939ResponsePacket(reqPgn, data);
	    }
	    /**
	     * Zero until the first fault data is built, then fixed for the life of the process and
	     * shared by all simulators. Occurrence counts grow with the seconds since then.
	     */
	    private static long startTime;
	    static {
	    	startTime = 0;
	    }
	    private static synchronized void setStartTime() {
	    	startTime = System.currentTimeMillis();
	    }
	    private static long getStartTime() {
	    	return startTime;
	    }
	    /**
	     * Builds two lamp bytes, 0x55 and 0xFF, then four bytes per fault. The loop runs while i
	     * is below numFaults * 4, so it visits offsets 2, 6 and so on once for each fault: one
	     * fault fills offset 2 only and two fill 2 and 6.
	     */
	    private byte[] getEmissionFaultData(int numFaults, SFault.FaultStatus status) {
	    	if (getStartTime() == 0) {
	    		setStartTime();
	    	}
	        int numFaultBytes = numFaults * 4;
	        byte[] data = new byte[numFaultBytes + 2];
	        data[0] = 0x55;
	        data[1] = (byte)0xFF;
	        for (int i = 2; i < numFaultBytes; i+=4) {
	            int spn;
	            int fmi;
	            // The offset picks the fault. At 2, ACTIVE gives 27/0, PREVIOUSLY_ACTIVE 27/7 and
	            // PENDING 7137/10; at 6, ACTIVE gives 2791/3. Every other case gets a random SPN
	            // from 0 to 524287 and a random FMI from 0 to 30.
	            switch (i) {
	                case 2:
	                    switch (status) {
	                        case ACTIVE : spn = 27; fmi = 0; break;
	                        case PREVIOUSLY_ACTIVE: spn = 27; fmi = 7; break;
	                        case PENDING: spn = 7137; fmi = 10; break;
	                        default: spn = (int)(Math.random()*(524288)); fmi = (int)(Math.random()*(31)); break;
	                    } break;
					case 6:
	                    switch (status) {
	                        case ACTIVE : spn = 2791; fmi = 3; break;
	                        default: spn = (int)(Math.random()*(524288)); fmi = (int)(Math.random()*(31)); break;
	                    } break;
	                default: spn = (int)(Math.random()*(524288)); fmi = (int)(Math.random()*(31)); break;
	            }
	            // Seconds since startTime plus a random 0 to 5.99, and at least 1. For example,
	            // 125 seconds plus 2.7 gives 127; only the low seven bits are kept, so 130 is sent
	            // as 2.
	            int oc = (int)((System.currentTimeMillis() - getStartTime())/1000 + Math.random()*(6));
	            if (oc == 0) { oc = 1; }
	            // SPN bits 0 to 15 take two bytes. The third byte carries SPN bits 16 to 18 in its
	            // top three bits and the FMI in its low five; for example 7137 (0x1BE1) with FMI
	            // 10 gives 0xE1, 0x1B and 0x0A.
	            data[i] = (byte)spn;
	            data[i + 1] = (byte)(spn >>> 8);
	            data[i + 2] = (byte)((spn >>> 11) & 0xE0);  //only care about top three bits for CM.
	            data[i + 2] |= (byte)(fmi & 0x1F);
	            data[i + 3] = (byte)(oc & 0x7F);
	        }
	        return data;
	    }
	    /**
	     * One pending fault, 7137/10, after the lamp bytes.
	     */
	    private Packet getDM6Packet() {
	        return newJ1939ResponsePacket(65231, getEmissionFaultData(1, SFault.FaultStatus.PENDING));
	    }
	    /**
	     * Two active faults, 27/0 and 2791/3, after the lamp bytes.
	     */
	    private Packet getDM12Packet() {
	        return newJ1939ResponsePacket(65236, getEmissionFaultData(2, SFault.FaultStatus.ACTIVE));
	    }
	    /**
	     * Four header bytes (0x3039, then the count 17) and seven bytes per entry: a three-byte
	     * id, a two-byte count of completions and a two-byte count of conditions, so 123 bytes in
	     * all. The second count is random from 20000 to 39999 and the first 80 to 100 percent of
	     * it.
	     */
	    private Packet getDM20Packet() {
	        int[] spnFmi = {3050,3051,3052,3053,3054,3055,3056,3057,3058,3059,3060,3061,3062,3063,3064,3065,3306};
	        int monitor = 0;
	        int monitorsComplete = 0;
	        PacketImpl packet = newJ1939ResponsePacket(49664, new byte[4 + 7*spnFmi.length]);
	        packet.set16(0, 0x3039);  //Ignition cycle counter
	        packet.set16(2, spnFmi.length);
	        for (int i = 0; i < spnFmi.length; i++) {
	            packet.set24(4+(i*7), spnFmi[i]);
	            monitor = (int)(20000*(1 + Math.random()));
	            monitorsComplete = (int)(monitor *(1.0-.2*Math.random()));
	            packet.set16(7+(i*7), monitorsComplete);
	            packet.set16(9+(i*7), monitor);
	        }
	        return packet;
	    }
	    /**
	     * First sends a DM7-style status for the test id with 0xFF in byte 2. Then a 12-byte
	     * packet on PGN 41984 gets the test id and request bytes 1 to 3, and a matching table row
	     * is written over it from offset 0. Only a matched row is sent; with no match only the
	     * status goes out.
	     */
	    private void sendDM30Packet(Packet request, int testId) {
	    	send(newJ1939ResponsePacket(65232, new byte[] { (byte)testId,0,-1,-1,-1,-1,-1,-1 }));
	        PacketImpl packet = newJ1939ResponsePacket(41984, new byte[12]);
	        packet.set8(0, testId);
	        packet.set24(1, request.get24(1));
	        
	        // Rows for test 247, matched on byte 1 alone. Each row is one or more 12-byte blocks
	        // sent whole.
	        byte[][] truckDM30s2013 = new byte[][] { 
	        	    new byte[] {(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x92,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x91,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x90,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8f,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8e,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8d,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8c,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x10,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x8b,(byte) 0x02,(byte) 0x12,(byte) 0x77,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0xc7,(byte) 0x14,(byte) 0x1f,(byte) 0x6b,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x60,(byte) 0x0f,(byte) 0x08,(byte) 0x6a,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x9e,(byte) 0x12,(byte) 0x0a,(byte) 0x62,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x46,(byte) 0x0a,(byte) 0x10,(byte) 0x44,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x90,(byte) 0x12,(byte) 0x04,(byte) 0x44,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x63,(byte) 0x0a,(byte) 0x15,(byte) 0x68,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x63,(byte) 0x0a,(byte) 0x14,(byte) 0x68,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x63,(byte) 0x0a,(byte) 0x0a,(byte) 0x69,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x32,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0xc6,(byte) 0x80,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0x31,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0x20,(byte) 0x76,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0x30,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0x4a,(byte) 0x72,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0x2f,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0xbd,(byte) 0x7a,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0x2e,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0x7e,(byte) 0x81,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0x2d,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0x42,(byte) 0x88,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0x2c,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0x1d,(byte) 0x78,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0x2b,(byte) 0x05,(byte) 0x1f,(byte) 0x61,(byte) 0x01,(byte) 0x25,(byte) 0x86,(byte) 0xe7,(byte) 0x9d,(byte) 0xff,(byte) 0xff },
	        	    new byte[] {(byte) 0xf7,(byte) 0xef,(byte) 0x0b,(byte) 0x11,(byte) 0x20,(byte) 0x00,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xff,(byte) 0xff,(byte) 0xf7,(byte) 0xef,(byte) 0x0b,(byte) 0x11,(byte) 0x08,(byte) 0x01,(byte) 0x21,(byte) 0x7a,(byte) 0x99,(byte) 0x8d,(byte) 0x26,(byte) 0x6e,(byte) 0xf7,(byte) 0xef,(byte) 0x0b,(byte) 0x0f,(byte) 0x20,(byte) 0x00,(byte) 0x01,(byte) 0x00,(byte) 0x76,(byte) 0x00,(byte) 0xff,(byte) 0xff,(byte) 0xf7,(byte) 0xef,(byte) 0x0b,(byte) 0x0f,(byte) 0x08,(byte) 0x01,(byte) 0x1a,(byte) 0x7a,(byte) 0x99,(byte) 0x8d,(byte) 0x27,(byte) 0x6e },
	        	    new byte[] {(byte) 0xf7,(byte) 0xb3,(byte) 0x0c,(byte) 0x15,(byte) 0x34,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 },
	        	    new byte[] {(byte) 0xf7,(byte) 0x66,(byte) 0x00,(byte) 0x12,(byte) 0x63,(byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xf7,(byte) 0x66,(byte) 0x00,(byte) 0x10,(byte) 0x63,(byte) 0x01,(byte) 0x4e,(byte) 0x7c,(byte) 0x06,(byte) 0x91,(byte) 0xff,(byte) 0xff,(byte) 0xf7,(byte) 0x66,(byte) 0x00,(byte) 0x0a,(byte) 0x32,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 }
	        	};
	        
	        // Rows for test 250, matched on bytes 1 to 3 together.
	        byte[][] truckDM30s1 = new byte[][] {
                    new byte[] { (byte)0xfa,(byte)0x8e,(byte)0x02,(byte)0x10,(byte)0x3f,(byte)0x01,(byte)0x28,(byte)0x10,(byte)0x18,(byte)0x16,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x2d,(byte)0x05,(byte)0x1f,(byte)0x0c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xb4,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x8e,(byte)0x02,(byte)0x12,(byte)0x3f,(byte)0x01,(byte)0x28,(byte)0x10,(byte)0xff,(byte)0xff,(byte)0x5c,(byte)0x0a},
                    new byte[] { (byte)0xfa,(byte)0x90,(byte)0x02,(byte)0x10,(byte)0x3f,(byte)0x01,(byte)0x14,(byte)0x10,(byte)0x18,(byte)0x16,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0xb3,(byte)0x0c,(byte)0x15,(byte)0x55,(byte)0x00,(byte)0x19,(byte)0x00,(byte)0xff,(byte)0xff,(byte)0x0c,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x90,(byte)0x02,(byte)0x12,(byte)0x3f,(byte)0x01,(byte)0x14,(byte)0x10,(byte)0xff,(byte)0xff,(byte)0x5c,(byte)0x0a},
                    new byte[] { (byte)0xfa,(byte)0x8b,(byte)0x02,(byte)0x12,(byte)0x3f,(byte)0x01,(byte)0x38,(byte)0x10,(byte)0xff,(byte)0xff,(byte)0x5c,(byte)0x0a},
                    new byte[] { (byte)0xfa,(byte)0x8b,(byte)0x02,(byte)0x10,(byte)0x3f,(byte)0x01,(byte)0x38,(byte)0x10,(byte)0x18,(byte)0x16,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x97,(byte)0x0c,(byte)0x00,(byte)0x44,(byte)0x00,(byte)0xab,(byte)0x83,(byte)0x1f,(byte)0x86,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x97,(byte)0x0c,(byte)0x01,(byte)0x44,(byte)0x00,(byte)0xab,(byte)0x83,(byte)0xff,(byte)0xff,(byte)0x22,(byte)0x81},
                    new byte[] { (byte)0xfa,(byte)0x2b,(byte)0x05,(byte)0x1f,(byte)0x0c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xb4,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0xb3,(byte)0x0c,(byte)0x00,(byte)0x55,(byte)0x00,(byte)0x31,(byte)0x00,(byte)0x5e,(byte)0x01,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x2e,(byte)0x05,(byte)0x1f,(byte)0x0c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xb4,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x66,(byte)0x00,(byte)0x12,(byte)0x55,(byte)0x00,(byte)0xd0,(byte)0x03,(byte)0xff,(byte)0xff,(byte)0xac,(byte)0x02},
                    new byte[] { (byte)0xfa,(byte)0xd4,(byte)0x02,(byte)0x02,(byte)0x84,(byte)0x00,(byte)0xfa,(byte)0xfa,(byte)0x00,(byte)0xd6,(byte)0x06,(byte)0xff,(byte)0xff,(byte)0xfa,(byte)0xfa,(byte)0xd4,(byte)0x02,(byte)0x02,(byte)0x84,(byte)0x00,(byte)0xc2,(byte)0x01,(byte)0x52,(byte)0x03,(byte)0xff,(byte)0xff,(byte)0xfa,(byte)0xfa,(byte)0xd4,(byte)0x02,(byte)0x02,(byte)0x84,(byte)0x00,(byte)0xee,(byte)0x02,(byte)0x92,(byte)0x09,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x66,(byte)0x00,(byte)0x10,(byte)0x55,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x46,(byte)0x0a,(byte)0x10,(byte)0x44,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x8c,(byte)0x02,(byte)0x12,(byte)0x3f,(byte)0x01,(byte)0x60,(byte)0x10,(byte)0xff,(byte)0xff,(byte)0x5c,(byte)0x0a},
                    new byte[] { (byte)0xfa,(byte)0x30,(byte)0x05,(byte)0x1f,(byte)0x0c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xb4,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x8c,(byte)0x02,(byte)0x10,(byte)0x3f,(byte)0x01,(byte)0x60,(byte)0x10,(byte)0x18,(byte)0x16,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x8f,(byte)0x02,(byte)0x12,(byte)0x3f,(byte)0x01,(byte)0x70,(byte)0x10,(byte)0xff,(byte)0xff,(byte)0x5c,(byte)0x0a},
                    new byte[] { (byte)0xfa,(byte)0x8f,(byte)0x02,(byte)0x10,(byte)0x3f,(byte)0x01,(byte)0x70,(byte)0x10,(byte)0x18,(byte)0x16,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x8d,(byte)0x02,(byte)0x12,(byte)0x3f,(byte)0x01,(byte)0x70,(byte)0x10,(byte)0xff,(byte)0xff,(byte)0x5c,(byte)0x0a},
                    new byte[] { (byte)0xfa,(byte)0x9e,(byte)0x12,(byte)0x0a,(byte)0x4d,(byte)0x01,(byte)0x65,(byte)0x24,(byte)0xaa,(byte)0x5f,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x8d,(byte)0x02,(byte)0x10,(byte)0x3f,(byte)0x01,(byte)0xac,(byte)0x10,(byte)0x18,(byte)0x16,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x9e,(byte)0x12,(byte)0x14,(byte)0x44,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x9e,(byte)0x12,(byte)0x15,(byte)0x44,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x95,(byte)0x04,(byte)0x10,(byte)0x44,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x6e,(byte)0x00,(byte)0x10,(byte)0x44,(byte)0x00,(byte)0xdb,(byte)0x2b,(byte)0x7f,(byte)0x30,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x6e,(byte)0x00,(byte)0x11,(byte)0x44,(byte)0x00,(byte)0xdb,(byte)0x2b,(byte)0xff,(byte)0xff,(byte)0x5f,(byte)0x23},
                    new byte[] { (byte)0xfa,(byte)0x6e,(byte)0x00,(byte)0x12,(byte)0x44,(byte)0x00,(byte)0xdb,(byte)0x2b,(byte)0xff,(byte)0xff,(byte)0xdf,(byte)0x2a},
                    new byte[] { (byte)0xfa,(byte)0xd4,(byte)0x02,(byte)0x15,(byte)0x3e,(byte)0x01,(byte)0x5a,(byte)0x9e,(byte)0xff,(byte)0xff,(byte)0xea,(byte)0x98},
                    new byte[] { (byte)0xfa,(byte)0xd4,(byte)0x02,(byte)0x14,(byte)0x3e,(byte)0x01,(byte)0x5a,(byte)0x9e,(byte)0xe8,(byte)0xa3,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x2f,(byte)0x05,(byte)0x1f,(byte)0x0c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xb4,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x90,(byte)0x12,(byte)0x04,(byte)0x44,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x2c,(byte)0x05,(byte)0x1f,(byte)0x0c,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xb4,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0x63,(byte)0x0a,(byte)0x15,(byte)0xfb,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
                    new byte[] { (byte)0xfa,(byte)0xc7,(byte)0x14,(byte)0x1f,(byte)0xe3,(byte)0x00,(byte)0x25,(byte)0x00,(byte)0xed,(byte)0x02,(byte)0xff,(byte)0xff},
                    new byte[] { (byte)0xfa,(byte)0x63,(byte)0x0a,(byte)0x14,(byte)0xfb,(byte)0x00,(byte)0xe9,(byte)0x03,(byte)0xee,(byte)0x03,(byte)0xff,(byte)0xff}
               };
	        
            // For test 250 the first row whose bytes 1, 2 and 3 equal the request's is sent.
            if (testId == 250) {
                for (byte[] truckData : truckDM30s1) {
                    byte[] req = request.getData();
                    if ((truckData[1] == req[1]) && (truckData[2] == req[2]) && (truckData[3] == req[3]))  {
                        packet.setData(0, truckData, 0, truckData.length);
        		        send(packet);
        		        break;
                    }
                }
	        }
	        
            // For test 247 the first row whose byte 1 equals the request's byte 1 is sent.
            if (testId == 247) {
                for (byte[] truckData : truckDM30s2013) {
                    byte[] req = request.getData();
                    if ((truckData[1] == req[1]))  {
                        packet.setData(0, truckData, 0, truckData.length);
        		        send(packet);
        		        break;
                    }
                }
            }
	        
	    }
	    /**
	     * One previously active fault, 27/7, after the lamp bytes.
	     */
	    private Packet getDM23Packet() {
	        return newJ1939ResponsePacket(64949, getEmissionFaultData(1, SFault.FaultStatus.PREVIOUSLY_ACTIVE));
	    }
	    /**
	     * Ten bytes: the six bytes of one pending fault (7137/10) from getEmissionFaultData, then
	     * the fault bytes of a pending 51/3 fault with count 99 from offset 6.
	     */
	    private Packet getDM27Packet() {
	        J1939Fault fault = new SimulatedFault();
	        fault.setSpn(51);
	        fault.setFmi(3);
	        fault.setOccurrenceCount(99);
	        fault.setFaultStatus(SFault.FaultStatus.PENDING);
	        byte[] data = new byte[10];
            byte[] src = getEmissionFaultData(1, SFault.FaultStatus.PENDING);
            System.arraycopy(src, 0, data, 0, src.length);
            src = fault.getFaultBytes();
            System.arraycopy(src, 0, data, 6, src.length);
	        return newJ1939ResponsePacket(64898, data);
	    }
	    /**
	     * The lamp bytes of an 8367/4 fault with count 99 from offset 0, then its fault bytes from
	     * offset 6; anything between stays zero.
	     */
	    private Packet getDM28Packet() {
	        J1939Fault fault = new SimulatedFault();
	        fault.setSpn(8367);
	        fault.setFmi(4);
	        fault.setOccurrenceCount(99);
	        byte[] data = new byte[10];
            byte[] src = fault.getLampBytes();
            System.arraycopy(src, 0, data, 0, src.length);
            src = fault.getFaultBytes();
            System.arraycopy(src, 0, data, 6, src.length);
	        return newJ1939ResponsePacket(64896, data);
	    }
	    /**
	     * Shared by all simulators and advanced by getNextEventType to cycle through the VETS
	     * types.
	     */
	    private static int nextEventIndex = 0;
	    private Packet getFreezeFramePacket() {
	        // A fixed payload sent unchanged on every request.
	        byte[] data = new byte[] {0x3C,0x54,0x00,0x00,0x03,0x08,0x14,(byte)0xf0,(byte)0x2e,(byte)0x2c,(byte)0x6f,(byte)0x64,(byte)0x38,0x00,(byte)0x33,(byte)0x03,(byte)0xc7,0x0f,(byte)0x01,(byte)0xf2,(byte)0x20,0x44,0x00,0x00,(byte)0x95,(byte)0xaa,0x2a,0x61,0x00,0x0e,(byte)0x01,(byte)0xf9,0x4d,(byte)0xc9,(byte)0xff,(byte)0xb8,0x22,(byte)0xa8,0x40,(byte)0xf8,(byte)0xc0,(byte)0x9c,(byte)0xc1,(byte)0x9a,(byte)0xc8,(byte)0x99,(byte)0xe2,(byte)0x82,(byte)0xfa,0x42,(byte)0x96,0x2a,0x00,(byte)0xD0,0x0c,0x15,0x04,0x02,0x19,0x38,(byte)0x90,0x3C,0x54,0x00,0x0e,0x03,0x08,0x14,0x70,0x2e,0x30,0x6f,0x64,0x38,0x00,0x33,0x03,(byte)0xc7,0x0f,0x01,(byte)0xf2,0x20,0x44,0x00,0x00,(byte)0x95,(byte)0xaa,0x2a,0x61,0x00,0x0e,0x01,(byte)0xf9,0x4e,(byte)0xc9,(byte)0xff,(byte)0xb8,0x22,(byte)0xa8,0x40,(byte)0xf8,(byte)0xbd,(byte)0x9c,(byte)0xc6,(byte)0x9a,(byte)0xcb,(byte)0x99,(byte)0x9d,(byte)0x82,(byte)0xfa,0x42,(byte)0x96,0x2a,0x00,(byte)0xD4,0x0c,0x15,0x04,0x02,0x19,0x38,(byte)0x8A,0x19,0x54,0x00,0x00,0x01,0x07,0x46,0x40,0x19,0x00,0x66,(byte)0xf7,0x32,0x6a,0x58,0x00,0x41,0x00,0x00,0x00,(byte)0xc8,0x0f,0x15,0x04,0x02,0x19,0x19,0x54,0x00,0x00,0x02,0x07,0x56,0x40,0x1c,0x00,0x6c,0x26,0x30,0x6a,0x5b,0x00,0x42,0x00,0x00,0x00,(byte)0xc0,0x10,0x15,0x04,0x02,0x19,0x19,0x54,0x00,0x0e,0x01,0x07,0x46,0x40,0x19,0x00,0x66,(byte)0xf7,0x32,0x6b,0x58,0x00,0x43,0x00,0x00,0x00,(byte)0xc8,0x0f,0x15,0x04,0x02,0x19,0x19,0x54,0x00,0x0e,0x02,0x07,0x56,0x40,0x1c,0x00,0x6c,0x26,0x30,0x6b,0x5b,0x00,0x44,0x00,0x00,0x00,(byte)0xc0,0x10,0x15,0x04,0x02,0x19,0x19,0x67,0x21,0x07,0x02,0x07,0x09,(byte)0xb0,0x12,0x0f,0x6d,0x00,0x00,0x66,(byte)0x98,0x01,0x39,0x00,0x00,0x00,(byte)0xcc,0x10,0x15,0x04,0x02,0x19};
	        return newJ1939ResponsePacket(65229, data);
	    }
	    /**
	     * Increments before reading, so the first call returns index 1 and the index wraps to 0 at
	     * the list size. For example, with three types the calls return 1, 2, 0, 1 and so on.
	     */
	    private static synchronized VETSFeature.VETSType getNextEventType() {
	        nextEventIndex++;
	        if (nextEventIndex >= I766Engine.VETS_TYPES.size()) {
	            nextEventIndex = 0;
	        }
	        return I766Engine.VETS_TYPES.get(nextEventIndex);
	    }
	    /**
	     * Fourteen frames of 26 bytes, 364 bytes in all. Each frame starts with 25 and picks the
	     * next event type; bytes 1 to 3 pack its SPN and FMI as in the fault data, byte 13 holds
	     * its type code, bytes 20 to 25 are fixed and the rest are random. With the call before
	     * the loop, each packet moves the shared index 15 times.
	     */
	    private Packet getVETSPacketI766() {
	    	final int FRAME_SIZE = 26;
	    	final int NUM_FRAMES = 14;
	    	final int length = FRAME_SIZE*NUM_FRAMES;
	    	byte[] data = new byte[length];
	        VETSFeature.VETSType type = getNextEventType();
	        for (int i = 0; i < length; i++) {
	        	switch (i%FRAME_SIZE) {
		        	case 0: data[i] = (byte)(FRAME_SIZE - 1);  //size
		        		type = getNextEventType();
		        		break;
			        case 1: data[i] = (byte)(type.getSpn()); break;
			        case 2: data[i] = (byte)((type.getSpn()) >>> 8); break;
			        case 3: 
			        	data[i] = (byte)(type.getSpn() >>> 11 & 0xE0 | type.getFmi() & 0x1F); 
			        	break;
			        case 13: data[i] = (byte)(type.getType()); break;
			        case 20: data[i] = (byte)4; break;
			        case 21: data[i] = (byte)2; break;
			        case 22: data[i] = (byte)3; break;
			        case 23: data[i] = (byte)0x10; break;
			        case 24: data[i] = (byte)5; break;
			        case 25: {
						int dif = Calendar.getInstance().get(Calendar.YEAR) - 1985;
			        	data[i] = (byte)6; break;
			        }
			        default:
			        	data[i] = (byte)(Math.random()*256); break;
		        }
	        }
	        return newJ1939ResponsePacket(65229, data);
	    }
	    /**
	     * The test id followed by 17 random bytes, 18 bytes in all, sent from moduleAddr.
	     */
	    private Packet testResultsPacket(int moduleAddr, int pgnRequestResults, int testId) {
	    	byte[] data = new byte[] { (byte)testId, getRandomByte(), getRandomByte(), getRandomByte(),
	    															getRandomByte(), getRandomByte(),
	    															getRandomByte(), getRandomByte(), 
	    															getRandomByte(), getRandomByte(), 
	    															getRandomByte(), getRandomByte(), 
	    															getRandomByte(), getRandomByte(), 
	    															getRandomByte(), getRandomByte(), 
	    															getRandomByte(), getRandomByte() };
	    	return newJ1939ResponsePacket(moduleAddr, pgnRequestResults, data);
	    }
	    /**
	     * 256 times a number in [0, 1) gives 0 to 255, which the cast to byte turns into -128 to
	     * 127.
	     */
	    private byte getRandomByte() {
	    	int range = 0xFF + 1;
	    	return (byte)(range*Math.random()); 
	    }
	    /**
	     * After three seconds a separate thread sends status 18 for the test and clears
	     * activeTestId, so the dispatch thread does not wait.
	     */
	    private void executeTest(final int testId) {
	    	new Thread(getClass().getName()+" Simulating Engine Test") {
	    		@Override public void run() {
	    			try {
	    				Thread.sleep(3000);
	    			} catch (InterruptedException ex) {
	    				ex.printStackTrace();
	    			}
	            	send(newJ1939ResponsePacket(65232,
	                		new byte[] { (byte)testId,0,18,-1,-1,-1,-1,-1 }));
	    			activeTestId = -1;
	    		}
	    	}.start();
	    }
	    /**
	     * Does nothing when no test is running; otherwise it reports status 6 for the running test
	     * and clears it.
	     */
	    private void stopActiveTest() {
	    	if (activeTestId != -1) {
            	byte[] data = new byte[8];
        		Arrays.fill(data, (byte)-1);
        		data[0] = (byte) activeTestId;
        		data[1] = 0;
        		data[2] = 6; //aborted
	            send(newJ1939ResponsePacket(65232, data));
	    		activeTestId = -1;
	    	}
	    }
	    /**
	     * Sent from j1708Address to 0xAC with priority 6.
	     */
	    private PacketImpl newJ1708ResponsePacket(int pgn, byte[] bytes) {
	    	return PacketImpl.newPacket(Protocol.J1708, pgn, j1708Address, 0xAC, 6, bytes);
	    }
	    /**
	     * Sent from nullAddress, which is why the dispatch thread drops J1939 packets from address
	     * 0.
	     */
	    private PacketImpl newJ1939ResponsePacket(int pgn, byte[] bytes) {
	    	return newJ1939ResponsePacket(nullAddress, pgn, bytes);
	    }
	    /**
	     * Sent from moduleAddr to 0xF9 with priority 6.
	     */
	    private PacketImpl newJ1939ResponsePacket(int moduleAddr, int pgn, byte[] bytes) {
	    	return PacketImpl.newPacket(Protocol.J1939, pgn, moduleAddr, 0xF9, 6, bytes);
	    }
	    /**
	     * Time of the last 65228 request; 0 until the first one arrives.
	     */
	    private long lastRequestTime = 0;
	    private int vetsPosition = -1;
	    /**
	     * Picked once from the current time modulo the list size, then fixed for this simulator.
	     * For example, 1234567 ms with five entries gives 2.
	     */
	    private int geti783i770VETSDataPosition() {
	    	if (vetsPosition == -1) {
	    		vetsPosition = (int)(System.currentTimeMillis()%(VETSData.geti783i770VETSData().size()));
	    	}
	    	return vetsPosition;
	    }
	    private int occurrenceCount = 1;
	    /**
	     * Within 10 seconds of a 65228 request it sends six zero bytes. Otherwise it sends the
	     * lamp bytes of a previously active 222/2 fault with count 99 at offset 0 and its fault
	     * bytes at offset 2, from address 0 to 0xFF.
	     */
	    private Packet getInactiveFaultPacket() {
	    	byte[] data = new byte[6];
	    	if (System.currentTimeMillis() - lastRequestTime > 10*1000) { //no stored fault within 10 seconds of a 65228 request
		        J1939Fault fault = new SimulatedFault();
		        fault.setSpn(222);
		        fault.setFmi(2);
		        fault.setOccurrenceCount(99);
		        fault.setFaultStatus(SFault.FaultStatus.PREVIOUSLY_ACTIVE);
	            byte[] src = fault.getLampBytes();
	            System.arraycopy(src, 0, data, 0, src.length);
	            src = fault.getFaultBytes();
	            System.arraycopy(src, 0, data, 2, src.length);
	    	} else {
	    		System.arraycopy(new byte[] { 0, 0, 0, 0, 0, 0 }, 0, data, 0, 6);
	    	}
	        return PacketImpl.newPacket(Protocol.J1939, 65227, 0, 0xFF, 6, data);
	    }
	    private J1939Fault dcuFault;
	    /**
	     * Sent every second by the 1000 ms timer from address 0. The count is the current time in
	     * tens of seconds, low seven bits only: for example 300 gives 300 & 127 = 44, so it
	     * changes every 10 seconds and wraps after 128.
	     */
	    private synchronized void sendActiveFaults() {
	        J1939Fault fault = new SimulatedFault();
	        fault.setSpn(111);
	        fault.setFmi(3);
	        occurrenceCount = 0x7F & ((int) (System.currentTimeMillis()/10000));
	        fault.setOccurrenceCount(occurrenceCount);
	        fault.setFaultStatus(SFault.FaultStatus.ACTIVE);
            byte[] src = fault.getLampBytes();
            byte[] data = new byte[6];
            System.arraycopy(src, 0, data, 0, src.length);
            src = fault.getFaultBytes();
            System.arraycopy(src, 0, data, 2, src.length);
            send(PacketImpl.newPacket(Protocol.J1939, 65226, 0, 0xFF, 6, data));
	    }
	    /**
	     * Built once and reused; only the count is refreshed on each call, with the same
	     * time-based rule as sendActiveFaults, and it is sent from address 61.
	     */
	    private synchronized void sendDCUActiveFaults() {
	    	if (dcuFault == null) {
		        dcuFault = new SimulatedFault();
		        dcuFault.setSpn(3482);
		        dcuFault.setFmi(3);
		        dcuFault.setFaultStatus(SFault.FaultStatus.ACTIVE);
	    	}
	        dcuFault.setOccurrenceCount(0x7F & (int)(System.currentTimeMillis()/10000));
            byte[] src = dcuFault.getLampBytes();
            byte[] data = new byte[6];
            System.arraycopy(src, 0, data, 0, src.length);
            src = dcuFault.getFaultBytes();
            System.arraycopy(src, 0, data, 2, src.length);
            send(PacketImpl.newPacket(Protocol.J1939, 65226, 61, 0xFF, 6, data));
	    }
	    private Packet dcuInactivePacket;
	    /**
	     * Built on the first request and then returned each time, so its count stays at 50.
	     */
	    private Packet getDCUInActiveFaults() {
	    	if (dcuInactivePacket == null) {
		        J1939Fault fault = new SimulatedFault();
		        fault.setSpn(3482);
		        fault.setFmi(4);
		        fault.setOccurrenceCount(50);
		        fault.setFaultStatus(SFault.FaultStatus.PREVIOUSLY_ACTIVE);
	            byte[] src = fault.getLampBytes();
	            byte[] data = new byte[6];
	            System.arraycopy(src, 0, data, 0, src.length);
	            src = fault.getFaultBytes();
	            System.arraycopy(src, 0, data, 2, src.length);
	    		dcuInactivePacket =PacketImpl.newPacket(Protocol.J1939, 65227, 61, 0xFF, 6, data);
	    	}
	        return dcuInactivePacket;
	    }
		/**
		 * Time the last timer pass ended; every timer thread writes it.
		 */
		long lastSendTime = 0;

		/**
		 * Rate in milliseconds mapped to the signal groups sent at that rate; filled by setupPGNs.
		 */
		private final MapK<Integer,List<Object>> pgnsByRate = new HashMapK<Integer,List<Object>>();
		/**
		 * Makes an empty list for every rate, then adds each group with a positive refresh rate
		 * that is not on request to the list of its exact rate. For example, a group at 100 joins
		 * the 100 list, while one at 300 is only logged.
		 */
		private void setupPGNs() {
			for (int element: rates) {
	    		pgnsByRate.put(element, new ArrayList<Object>());
			}
			for (J1939SignalGroup g : engine.getSignalGroups()) {
				int rate = g.getRefreshRate();
	    		if ((rate > 0) && (!g.isOnRequest())) {
					List<Object> list = pgnsByRate.getK(rate);
					if (list != null) {
						list.add(g);
					} else {
						log.info("No Rate for "+rate);
					}
				}
			}
		}

		/**
		 * Signal id mapped to the last raw value sent, so each message drifts from the one before.
		 * J1708 and J1939 signals share this map, keyed by id alone.
		 */
		private final MapK<Integer,Long> lastValues = new HashMapK<Integer,Long>();
		private final Random random = new Random(); 

		/**
		 * Called by each timer with its own rate. setupPGNs has made a list for every rate before
		 * the timers start, so the lookup always finds one. A 1 ms pause follows each group.
		 */
		private void sendMessages(final int sendRate) {
			if (sendRate == 1000) {  // Active DTCs
				sendActiveFaults();
				sendDCUActiveFaults();
			}
			if (sendRate == 10000) {  // OnRequest
				sendOnRequestPIDs();
			}
			for (Object pid : pgnsByRate.getK(sendRate)) {
				if (pid instanceof J1708SignalGroup) {
					sendMessage((J1708SignalGroup)pid);
				} else if (pid instanceof J1939SignalGroup) {
					sendMessage((J1939SignalGroup)pid);
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
			}
			lastSendTime = System.currentTimeMillis();
		}
		/**
		 * Goes through the engine's signal groups and sends each J1708 group marked as on request,
		 * with a 1 ms pause after each.
		 */
		private void sendOnRequestPIDs() {
			for (Object pid : engine.getSignalGroups()) {
				if (pid instanceof J1708SignalGroup) {
					J1708SignalGroup pgn = (J1708SignalGroup)pid;
					if (pgn.isOnRequest()) {
						sendMessage(pgn);
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
					}
				}
			}
		}
		/**
		 * The length comes from the signal with the highest start bit. For example, start byte 2,
		 * bit 0 and length 8 give ceil((16 + 8) / 8) = 3 bytes. A group whose PID length is -1
		 * instead uses the first signal's length from bit 0 and one more byte for a leading length
		 * byte.
		 */
		private void sendMessage(J1708SignalGroup group) {
			boolean varLen = false;
			int maxStartBit = -1;
			int maxLength = 0;
			for (J1708Signal signal : group.getGlobals()) {
				if (group.getPid().getLength() == -1) { //Variable Length
					maxStartBit = 0;
					maxLength = signal.getLength();
					varLen = true;
					break;
				}
				if (signal.getPidItem().getStartBit() + signal.getPidItem().getStartByte()*8 > maxStartBit) {
					maxStartBit = signal.getPidItem().getStartBit() + signal.getPidItem().getStartByte()*8;
					maxLength = signal.getLength();
				}
			}

			int len = (int) Math.ceil(((double)(maxStartBit+maxLength))/8.0);
			if (varLen) { len += 1; } //Make room for length byte
			byte[] data = new byte[len];
			for (J1708Signal signal : group.getGlobals()) {
				// Start bytes past 7 are written at byte 7.
				int byteIndex = Math.min(signal.getPidItem().getStartByte(), 7);
				int pidId = signal.getId();
		    	long range = (long)(signal.getPidItem().getMax() - signal.getPidItem().getMin());
                if (lastValues.getK(pidId) == null) {
                	// A signal's first value is half its range.
                	lastValues.put(pidId, range/2);
                }
				Long stored = lastValues.getK(pidId);
				long value = (stored == null) ? 0 : stored; 

				// Signal 119000 is always sent as 0.
				if (pidId == 119000) {
	                value = 0;
				} else {
	                // Moves by -1, 0 or +1 percent of the range and is then held within the
	                // signal's limits. For example, range 1000 and value 500 give 490, 500 or 510.
	                value = (long)(value + (random.nextInt(3) - 1)*(0.01*range));
					value = clamp((long)signal.getPidItem().getMin(), (long)signal.getPidItem().getMax(), value);
				}

				// A signal shorter than eight bits is ORed into its byte at its start bit. A
				// longer one is written low byte first, up to seven bytes, and a byte past the end
				// of the array goes into the last byte instead.
				if (signal.getLength() < 8) {
					value = (int)((value * (1 << signal.getLength())) + 0.5) << signal.getPidItem().getStartBit();
					data[byteIndex] |= (byte)(value);
				} else {
					for (int i = 0; i < Math.min(signal.getLength(), 8*7);i+=8) {
						try {
							data[byteIndex + i/8] = (byte)(value>>i & 0xff);
						} catch (ArrayIndexOutOfBoundsException ex) {
							data[data.length-1] = (byte)(value>>i & 0xff);
						}
					}
				}
				lastValues.put(pidId, value);

				// Shifts the data right by one, dropping the last byte, and puts len - 1 in front.
				// This runs inside the per-signal loop, once for each signal.
				if (varLen) {
					for (int i=data.length-1;i>0;i--) {
						data[i] = data[i-1];
					}
					data[0] = (byte)(len-1); //first byte is the length byte
				}
			}
			// Sent from j1708Address to 0xFF with the PID's priority.
			send(PacketImpl.newPacket(Protocol.J1708, group.getId(), j1708Address, 0xFF, group.getPid().getPriority(), data));
		}
		/**
		 * The length in bits is the largest bit offset plus marshal length over the signal points,
		 * rounded up to bytes and kept between 8 and 1785. For example, offset 48 plus 16 bits
		 * gives 8 bytes, and offset 0 plus 4 bits is padded to 8.
		 */
		private void sendMessage(J1939SignalGroup pgn) {
			try {
				int len = 0;
				for (SignalPoint sp : pgn.getSignalPgn().getSignalPoints()) {
					len = Math.max(len, sp.getBitOffset() + sp.getSignal().getValueInfo().marshalLength(null));
				}
				len = (int) Math.ceil(len/8.0);
				byte[] data = new byte[Math.max(8, Math.min(1785, len))];
				Arrays.fill(data, (byte)0);
				for (J1939Signal signal : pgn.getGlobals()) {
					SignalPoint signalPoint = signal.getSignalPoint();
					// Byte offsets past 7 are written at byte 7.
					int byteIndex = Math.min(signalPoint.getBitOffset()/8, 7);
					ValueInfo valueInfo = signal.getValueInfo();
					IValueInfo.ValueType configType = valueInfo.getConfigType();
					// The range comes from the signal's config type, and the first value is half
					// of it.
					long range = (long)(configType.getMaxValue() - configType.getMinValue());
	                if (lastValues.getK(signal.getId()) == null) {
	                	lastValues.put(signal.getId(), range/2);
	                }
					long value = lastValues.getK(signal.getId());

					// Signal 190 is always sent as 0.
					if (signal.getId() == 190) {
	                    value = 0;
					} else {
		                // Moves by -1, 0 or +1 percent of the range; a range validator then rounds
		                // the raw value, and no other bound is applied here.
		                value = (long)(value + (random.nextInt(3) - 1)*(0.01*range));
		                if (valueInfo.getValidator() instanceof RangeValidator) {
		                	value = ((RangeValidator)valueInfo.getValidator()).roundRaw(value);
		                }
					}

					int length = valueInfo.getLength();
					// A field shorter than eight bits is shifted to its bit within the byte and
					// ORed in; a longer one is written low byte first, up to seven bytes, with
					// bytes past the end going into the last byte.
					if (length < 8) {
						data[byteIndex] |= (byte)(value << (signalPoint.getBitOffset() % 8));
					} else {
						for (int i = 0; i < Math.min(length, 8*7);i+=8) {
							try {
								data[byteIndex + i/8] = (byte)(value>>i);
							} catch (ArrayIndexOutOfBoundsException ex) {
								data[data.length-1] = (byte)(value>>i);
							}
						}
					}
					lastValues.put(signal.getId(), value);
				}
				// Sent from address 0 with destination -1 and priority 6. A MarshalException from
				// sizing the group is logged and nothing is sent.
				send(PacketImpl.newPacket(Protocol.J1939, pgn.getId(), 0, -1, 6, data));
			} catch (MarshalException ex) {
				log.warn("Failed to simulate "+pgn, ex);
			}
		}
		/**
		 * Filled by getValues during run; read by the VETS polls and changed by parameter writes.
		 * Until run it is null, and the polls then find no parameter.
		 */
		private Collection<? extends SParameter> parameters;
		/** The count of all parameter changes, which the tool's password is made from. */
		private int totalTattleTales;
		/**
		 * Loads the rate lists, takes the parameters from a new engine, and gives each parameter
		 * with a block and level a random value suited to its validator. Boolean, elapsed time and
		 * BCD values get a random long, list values a random entry, hex and BCD string values
		 * random bytes of the validator's length, and IQA values eight random bytes.
		 */
		private void getValues() {
			J1939EngineImpl eng = new J1939SimEngine();
			setupPGNs();
	    	parameters = eng.getParameters();
	    	for (SParameter sparam : parameters) {
	    		if (sparam instanceof TorrizaParameter) {
	    			TorrizaParameter param = (TorrizaParameter) sparam;
	    			IValueInfo vi = param.getValueInfo();
	    			IValidator<?, ?> validator = vi == null ? null : vi.getValidator();
	    			if (validator instanceof BooleanValidator) {
	    				param.setValue(random.nextLong());
	    			} else if (validator instanceof ListValidator) {
	    				ListValidator lv = (ListValidator) validator;
	    				ValueValidator vv = null;
	    				while (vv == null) {
		    				vv = (ValueValidator) lv.getValidators().get(random.nextInt(lv.getValidators().size()));
	    				}
	    				param.setValue(vv.getValue());
	    			} else if (validator instanceof ElapsedTimeValidator) {
	    				param.setValue(random.nextLong());
	    			} else if (validator instanceof RangeValidator) {
	    				RangeValidator rv = (RangeValidator) validator;
	    				// The value is drawn from 0 up to, but not including, max - min.
	    				param.setValue((long)(random.nextDouble()*(rv.getMax()-rv.getMin())));
	    			} else if (validator instanceof HexValidator) {
	    				byte[] bytes = new byte[((ILengthValidator)validator).getLength()];
	    				random.nextBytes(bytes); 
	    				param.setValue(bytes);
	    			} else if (validator instanceof BCDStringValidator) {
	    				byte[] bytes = new byte[((ILengthValidator)validator).getLength()];
	    				random.nextBytes(bytes); 
	    				param.setValue(bytes);
	    			} else if (validator instanceof IQAValidator) {
	    				byte[] bytes = new byte[8];
	    				random.nextBytes(bytes); 
	    				param.setValue(bytes);
	    			} else if (validator instanceof BCDValidator) {
	    				param.setValue(random.nextLong());
	    			} else  if (param.getId() == 85001) {
	    				param.setValue("1SIMENGENVINI6ENG");
	    			} else  if (param.getId() == 88001) {
	    				param.setValue(vehicleId);
	    			} else if (validator instanceof StringValidator) {
	    				// A string value becomes as many '0' characters as the validator's length.
	    				int len = ((StringValidator)validator).getLength();
						StringBuilder s = new StringBuilder();
    	    			for (int i = 0; i < len; i++) {
    	    				s.append("0");
    	    			}
    	    			param.setValue(s.toString());
	    			} else {
	    				// Parameters of no listed kind, and those without a block and level, keep
	    				// their values and are only logged.
	    				log.info("Unable to marshal "+param.getId()+":"+param.getName());
	    			}
	    		} else {
	    			log.info("Unable to marshal non nav param "+sparam.getId()+":"+sparam.getName());
	    		}
	    	}
	    	eng = null;
		}

		/**
		 * Called from the dispatch thread, the timer threads and the delayed test threads. The bus
		 * is only set in run.
		 */
		private void send(Packet packet) {
			bus.send(packet);
		}

	}
    /**
     * The EDR feature class, and any class it can be assigned to, gets a new EDR feature for this
     * engine. SimulatedEngineFeature gets a new J1939Simulator on each call, the flash and key
     * cycle features share one class, and any other feature comes from the parent.
     */
    @SuppressWarnings("unchecked")
	@Override
	public <T extends EngineFeature> T getFeature(Class<T> field) {
		if (field.isAssignableFrom(TorrizaEDRFeature.class)) {
			return (T) new TorrizaEDRFeature(this);
		} else if (field == SimulatedEngineFeature.class) {
			return field.cast(new J1939Simulator());
		} else if (field == EngineFlashFeature.class || field == KeyCycleMonitorFeature.class) {
			return field.cast(new J1939SimFlashFeature(this));
		}
		return super.getFeature(field);
	}
	/**
	 * Brings value into [min, max]; for example, clamp(0, 100, 150) gives 100 and clamp(0, 100,
	 * -5) gives 0. The bounds are not checked against each other.
	 */
	public static long clamp(long min, long max, long value) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}
}
