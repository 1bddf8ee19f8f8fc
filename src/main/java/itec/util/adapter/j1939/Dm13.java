/*
 * start sends one stop request and schedules the hold message on a daemon timer. stop cancels that
 * timer and sends the start request. Both methods are synchronized, so the timer field is set and
 * cleared under one lock.
 */
package itec.util.adapter.j1939;

import itec.util.adapter.Bus;
import itec.util.adapter.PacketImpl;
import itec.util.j1939.SAE_J1939;

import java.util.Timer;
import java.util.TimerTask;

/**
 * J1939-73 DM13, stop/start broadcast, for the time modules must keep the bus quiet (a flash).
 * start() asks the modules to stop broadcasting on the current data link and then sends the
 * hold signal every HOLD_MS, since modules resume on their own after 6 s without it; stop()
 * asks them to broadcast again.
 */
public class Dm13 {

	private static final int HOLD_MS = 5000;
	/** Current data link (bits 8-7) stop = 00, start = 01; other networks: don't care. */
	private static final int STOP = 0x3F, START = 0x7F;
	/** Hold signal 0000 (all devices) in bits 8-5 of byte 4. */
	private static final int HOLD_ALL = 0x0F, NO_HOLD = 0xFF;

	private final Bus bus;
	private final int source;
	private final int destination;
	private Timer timer;

	public Dm13(Bus bus, int source, int destination) {
		this.bus = bus;
		this.source = source;
		this.destination = destination;
	}

	public synchronized void start() {
		send(STOP, NO_HOLD);
		// Runs on a daemon thread, so the JVM can exit without stop being called. The first hold
		// goes out after HOLD_MS, then again every HOLD_MS, which stays inside the 6 s window.
		timer = new Timer(getClass().getName(), true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Every network field is set to don't care, so only the hold signal in byte 4 has
				// an effect.
				send(0xFF, HOLD_ALL);
			}
		}, HOLD_MS, HOLD_MS);
	}

	public synchronized void stop() {
		if (timer != null) timer.cancel();
		timer = null;
		send(START, NO_HOLD);
	}

	private void send(int networks, int hold) {
		byte[] d = { (byte) networks, (byte) 0xFF, (byte) 0xFF, (byte) hold, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		// The destination is ORed into the low byte of the PGN, the priority is 6, and unused
		// bytes are 0xFF.
		bus.send(PacketImpl.newJ1939(false, SAE_J1939.DM13_PGN | destination, source, destination, 6, -1, d));
	}
}
