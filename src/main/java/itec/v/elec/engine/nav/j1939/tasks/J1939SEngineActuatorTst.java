/*
 * Commands one module to run an actuator test and follows the test's status until it ends. execute
 * sends the command on a clone of the engine's bus and waits for the module's first status. On a
 * start it marks the task active, arms the timer and leaves a daemon thread waiting for the status
 * that ends the test. That thread, the timer and setActive(false) all lead to end, which under the
 * task's lock lets only the first of them set the result and fire the completion. The duty cycle
 * and time offset must be set before execute, which reads them when it builds the command.
 */
package itec.v.elec.engine.nav.j1939.tasks;

import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.Messages;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.engine.EngineTask;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.Resources;
import itec.v.elec.engine.nav.TorrizaResponse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * An actuator test that a module of a J1939 engine runs on the tool's command (PGN 0xE300, to the
 * module): byte 0 is the test id, byte 1 the duty cycle (a percentage, or 1 and 0 for on and off)
 * and byte 2 the time offset in seconds, how long the module drives the actuator (0: its own
 * time). The module tells the test's status in PGN 65232: the test id and, at byte 2, 0 when it
 * has started the test, 18 when the test is done; any other code refuses or aborts it.
 * <p>
 * The test runs once the module has started it; it ends when the module tells so, when the
 * engine stops its tests, or when the timer finds the module has not told in time.
 * </p>
 */
public class J1939SEngineActuatorTst extends EngineTask {

	/** How the user drives the actuator. */
	public enum ControlType {
		/** Not at all: the module runs the test alone. */
		NONE,
		/** With a duty cycle between 5 and 95 %. */
		ANALOG,
		/** On (95 %) or off (5 %). */
		DIGITAL,
		/** On (1) or off (0). */
		ONOFF
	}

	private static final Logger log = Logger.getLogger(J1939SEngineActuatorTst.class);
	private static final Messages messages = Messages.getMessages(Resources.class);

	/**
	 * The command PGN is destination-specific: its low byte takes the module's address, so module
	 * 0x3D gets 0xE300 | 0x3D = 0xE33D. Status messages are matched on STATUS_PGN alone, plus
	 * their source address.
	 */
	private static final int COMMAND_PGN = 0xE300, STATUS_PGN = 65232;
	/**
	 * execute compares the first status with STARTED, and the waiter uses DONE to choose between
	 * the done text and the aborted text.
	 */
	private static final int STARTED = 0, DONE = 18;
	/** The module's status is awaited this long, this often; its end this long past the time offset. */
	private static final int ANSWER_TIMEOUT = 1000, ANSWER_TRIES = 3, END_MARGIN = 30000;

	private final int id;
	private final String name;
	private final ControlType controlType;
	private final int moduleAddress;
	private final Timer timer;
	/**
	 * Read once into a local in execute, so a concurrent setEngine cannot change it between the
	 * null check and its use.
	 */
	private volatile SEngine engine;
	private volatile int dutyCycle;
	private volatile int timeOffset;

	/**
	 * @param id the test id the module knows the test by
	 * @param moduleAddress the address of the module that runs it
	 */
	public J1939SEngineActuatorTst(int id, String name, ControlType controlType, int moduleAddress) {
		this.id = id;
		this.name = name;
		this.controlType = controlType;
		this.moduleAddress = moduleAddress;
		// Fires on the Swing event thread when a running test has not been ended in time; end
		// ignores it once the test has ended another way.
		timer = new Timer(END_MARGIN, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				end(messages.msg("J1939SEngineActuatorTst.timed_out"));
			}
		});
		// One shot; the restart in execute arms it anew for each run.
		timer.setRepeats(false);
	}

	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public ControlType getControlType() {
		return controlType;
	}

	public void setDutyCycle(int dutyCycle) {
		this.dutyCycle = dutyCycle;
	}

	/** @param timeOffset seconds the module drives the actuator; 0 for its own time */
	public void setTimeOffset(int timeOffset) {
		this.timeOffset = timeOffset;
	}

	/** @return the timer that ends a running test the module does not end in time */
	public Timer getTimer() {
		return timer;
	}

	@Override
	public void setEngine(SEngine engine) {
		this.engine = engine;
	}

	/**
	 * Commands the module to run the test and returns when the module has answered.
	 *
	 * @return a success when the module has started the test; the module's code otherwise, -1
	 *         when it did not answer
	 */
	@Override
	public SResponse execute() {
		SEngine e = engine;
		// A missing engine and an engine without a bus both give the not-connected response.
		Bus bus = e == null ? null : e.getBus();
		if (bus == null) {
			return new TorrizaResponse(-1, messages.msg("J1939SEngineActuatorTst.not_connected"));
		}
		// listens before the command goes, so the module's end of the test cannot be missed
		final Bus listener = bus.clone();
		// Bytes past the third keep 0xFF; the cast keeps only the low 8 bits of each value written
		// into the first three.
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0xFF);
		data[0] = (byte) id;
		data[1] = (byte) dutyCycle;
		data[2] = (byte) timeOffset;
		// statusFilter(true) takes the module's first status for this test, whether a start or
		// not; a null answer after all tries becomes status -1.
		Packet answer = listener.sendAndWait(PacketImpl.newJ1939(false, COMMAND_PGN | moduleAddress,
				Protocol.J1939.getServiceToolAddress(), moduleAddress, 6, -1, data), statusFilter(true), ANSWER_TIMEOUT, ANSWER_TRIES);
		int status = answer == null ? -1 : answer.get8(2);
		// On a refusal the cloned listener is stopped here, since no waiter thread will be started
		// to stop it.
		if (status != STARTED) {
			listener.setRunning(false);
			setResult(messages.msg("J1939SEngineActuatorTst.refused", status));
			log.info(name + ": " + getResult());
			return new TorrizaResponse(status, getResult());
		}
		// Setting the task active and arming the timer happen under the same lock end takes, so
		// end never sees the start half done.
		synchronized (this) {
			super.setActive(true);
			setResult(messages.msg("J1939SEngineActuatorTst.running"));
			// The deadline is the module's time plus the margin: a time offset of 10 s gives 10 ×
			// 1000 + 30000 = 40000 ms, and 0 gives 30000 ms.
			timer.setInitialDelay(timeOffset * 1000 + END_MARGIN);
			timer.restart();
		}
		// Waits with the same deadline as the timer; when no ending status comes, wait yields null
		// and the timer ends the test instead.
		Thread waiter = new Thread(getClass().getName() + " " + id) {
			@Override
			public void run() {
				try {
					Packet end = listener.wait(statusFilter(false), timeOffset * 1000 + END_MARGIN);
					if (end != null) {
						int code = end.get8(2);
						end(code == DONE ? messages.msg("J1939SEngineActuatorTst.done")
								: messages.msg("J1939SEngineActuatorTst.aborted", code));
					}
				} finally {
					// Stops the cloned listener whether the test ended, ran out of time or the
					// wait threw.
					listener.setRunning(false);
				}
			}
		};
		// As a daemon it does not keep the JVM running if the tool exits in the middle of a test.
		waiter.setDaemon(true);
		waiter.start();
		fireUpdate();
		// Code 0 tells the caller that the test has started, not that it is done.
		return new TorrizaResponse(0, getResult());
	}

	/** @return a filter for the module's status of this test: any, or only one that ends it */
	private Bus.Filter statusFilter(final boolean any) {
		return new Bus.Filter() {
			@Override
			public boolean matches(Packet p) {
				// The length check keeps get8(2) inside the data; with any false, a STARTED status
				// that the module repeats does not end the wait.
				return p.getProtocol() == Protocol.J1939 && p.getId() == STATUS_PGN && p.getSourceAddress() == moduleAddress
						&& p.getLength() >= 3 && p.get8(0) == id && (any || p.get8(2) != STARTED);
			}
		};
	}

	/** Ends a running test with the text and tells the listeners; a test not running is left. */
	private void end(String text) {
		synchronized (this) {
			// A second caller, such as the timer after the waiter has ended the test, returns
			// here, so the completion fires only once.
			if (!isActive()) {
				return;
			}
			super.setActive(false);
			timer.stop();
			setResult(text);
		}
		log.info(name + ": " + text);
		// Fired after the lock is released, so listeners run without the task's lock held.
		fireCompleted(false);
	}

	/** Marking a running test inactive ends it on the tool's side. */
	@Override
	public void setActive(boolean active) {
		if (active) {
			super.setActive(true);
		} else {
			// Goes through end, so a stop also stops the timer and fires the completion once; on a
			// test that is not running it does nothing.
			end(messages.msg("J1939SEngineActuatorTst.stopped"));
		}
	}

	/** @return null: the test gives no values */
	@Override
	public List<? extends SGlobal> getResultGlobals() {
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
