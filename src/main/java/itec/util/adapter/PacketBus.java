/*
 * Keeps one list of running endpoints that every endpoint of a medium shares. Sending walks that
 * list and hands the packet to each other endpoint's queue through receive. Endpoints join and
 * leave only in setRunning, so the constructor's flag decides whether a new endpoint is listed:
 * the one from newInstance is not, clones are.
 */
package itec.util.adapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An in-memory broadcast medium. newInstance() makes the medium and its first endpoint, which
 * is not running; every clone() is a further endpoint that starts running. A packet sent on any
 * endpoint is queued by every other running endpoint, never by the sender itself.
 */
public class PacketBus extends QueueBus {

	/** The running endpoints of this medium. */
	private final List<PacketBus> medium;
	private volatile boolean running;

	private PacketBus(List<PacketBus> medium, boolean running) {
		this.medium = medium;
		setRunning(running);
	}

	public static PacketBus newInstance() {
		return new PacketBus(new CopyOnWriteArrayList<PacketBus>(), false);
	}

	@Override
	public PacketBus clone() {
		return new PacketBus(medium, true);
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Stopping leaves the medium and drops what was queued.
	 */
	@Override
	public synchronized void setRunning(boolean running) {
		this.running = running;
		if (running) {
			// The contains check stops a repeated setRunning(true) from listing the endpoint
			// twice, which would queue every packet twice.
			if (!medium.contains(this)) medium.add(this);
		} else {
			medium.remove(this);
			// Clearing on stop means a restarted endpoint never reads packets from before it
			// stopped.
			clear();
		}
	}

	@Override
	public void send(Packet p) {
		// The copy-on-write list gives the loop a snapshot, so endpoints can join or leave while a
		// packet is being sent.
		for (PacketBus endpoint : medium) {
			if (endpoint != this) endpoint.receive(p);
		}
	}
}
