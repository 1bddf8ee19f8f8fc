/*
 * Subclasses supply process. The loop polls the bus in 100 ms reads, so end() or an interrupt is
 * noticed within about one read.
 */
package itec.util.adapter;

import org.apache.log4j.Logger;

/**
 * Reads its bus and hands every packet to process() until end() is called or the thread is
 * interrupted. A failure in process() is logged and the next packet is read.
 */
public abstract class BusThread extends Thread {
	private static final Logger log = Logger.getLogger(BusThread.class);

	/** How long one read waits, so that end() takes effect soon. */
	private static final int READ_MS = 100;

	private final Bus bus;
	/**
	 * Volatile, so that end() called from another thread is seen by the loop.
	 */
	private volatile boolean ended;

	public BusThread(String name, Bus bus) {
		super(name);
		this.bus = bus;
	}

	public abstract void process(Packet p);

	public Bus getBus() {
		return bus;
	}

	public void end() {
		ended = true;
	}

	@Override
	public void run() {
		while (!ended && !isInterrupted()) {
			Packet p = bus.read(READ_MS);
			// Checked again after the read, so a packet arriving just as end() is called is
			// dropped rather than processed.
			if (p == null || ended) continue;
			try {
				process(p);
			} catch (RuntimeException e) {
				log.warn(getName() + " failed on " + p.toShortString(true, true), e);
			}
		}
	}
}
