/*
 * Defines the endpoint model the protocol layers build on. clone gives each user its own queue,
 * and setRunning stops queueing without stopping sends. read, wait and sendAndWait all take
 * timeouts in milliseconds and return null, rather than throwing, when nothing arrives.
 */
package itec.util.adapter;

/**
 * One endpoint on a vehicle bus. Each endpoint has its own receive queue; a packet sent on one
 * endpoint reaches the other endpoints of the same medium.
 */
public interface Bus {

	/**
	 * Chooses the packets a caller waits for.
	 */
	public interface Filter {
		/**
		 * Returning true ends a wait; packets it rejects are dropped and are not kept for a later
		 * read.
		 */
		boolean matches(Packet p);
	}

	/**
	 * A filter that can also recognise a module's "busy" answer to a request.
	 */
	public interface DelayAndRetryFilter extends Filter {
		/**
		 * @return the delay in ms before the request is sent again (0 or more), -1 when the packet
		 *         is not an answer to the request, or -2 when it is the final answer although it
		 *         does not match.
		 */
		int delayAndRetry(Packet p);
	}

	/**
	 * A new endpoint on the same medium, running.
	 */
	public Bus clone();

	public boolean isRunning();

	/**
	 * An endpoint that is not running queues nothing; sending still works.
	 */
	public void setRunning(boolean running);

	/**
	 * @return the next received packet, or null when none came within timeout ms.
	 */
	public Packet read(int timeout);

	public void send(Packet p);

	/**
	 * Sends the packet and waits up to timeout ms for a packet that the filter matches, sending
	 * again up to tries times in all.
	 *
	 * @return the answer, or null when none came.
	 */
	public Packet sendAndWait(Packet p, Filter filter, int timeout, int tries);

	/**
	 * Reads, dropping packets that do not match, until one matches or timeout ms have passed.
	 *
	 * @return the matching packet, or null.
	 */
	public Packet wait(Filter filter, int timeout);
}
