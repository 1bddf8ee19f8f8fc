/*
 * Gives concrete buses a bounded blocking queue that receive fills and read drains. wait and
 * sendAndWait are both built on read: each loops until a filter matches or the time left runs out.
 * Subclasses supply send and clone, and call receive and clear to feed and reset the queue.
 */
package itec.util.adapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bus endpoint that keeps what it receives in its own queue, for read, wait and sendAndWait.
 * The queue holds at most CAPACITY packets; when a reader falls behind, the oldest are dropped.
 */
public abstract class QueueBus implements Bus {

	static final int CAPACITY = 10000;

	private final BlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>(CAPACITY);

	@Override
	public abstract Bus clone();

	/**
	 * Queues a received packet.
	 */
	protected void receive(Packet p) {
		while (!queue.offer(p)) queue.poll();
	}

	protected void clear() {
		queue.clear();
	}

	@Override
	public Packet read(int timeout) {
		try {
			// A negative timeout becomes 0, so poll returns null at once when the queue is empty.
			return queue.poll(Math.max(0, timeout), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it, and the interrupted read
			// returns null as a timeout would.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public Packet wait(Filter filter, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		// left is recomputed from the fixed end after each read, so packets that fail the filter
		// use up the same time budget. A timeout of 0 or less returns null without reading.
		for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
			Packet p = read((int) left);
			if (p == null) return null;
			if (filter.matches(p)) return p;
		}
		return null;
	}

	/**
	 * Packets already queued are dropped first, so an old answer cannot match. Each try sends
	 * the packet and waits up to timeout ms. A DelayAndRetryFilter may end a try early (after its
	 * delay the packet is sent again) or return its final answer.
	 */
	@Override
	public Packet sendAndWait(Packet p, Filter filter, int timeout, int tries) {
		clear();
		for (int t = 0; t < tries; t++) {
			send(p);
			int delay = -1;
			long end = System.currentTimeMillis() + timeout;
			// The inner loop ends on a match, on timeout, or when a DelayAndRetryFilter returns 0
			// or more. A return of -1 keeps delay at -1, so the loop goes on waiting within this
			// try.
			for (long left = timeout; delay < 0 && left > 0; left = end - System.currentTimeMillis()) {
				Packet r = read((int) left);
				if (r == null) break;
				if (filter.matches(r)) return r;
				if (filter instanceof DelayAndRetryFilter) {
					delay = ((DelayAndRetryFilter) filter).delayAndRetry(r);
					// A value below -1 marks the filter's answer as final, so the non-matching
					// packet itself is returned.
					if (delay < -1) return r;
				}
			}
			// A delay of exactly 0 starts the next try at once, without sleeping.
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
		return null;
	}
}
