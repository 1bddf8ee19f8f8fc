/*
 * Wraps a J1939 bus so that whole messages can be sent and received over ID 0xda00, split into
 * 8-byte frames on the way out and reassembled on the way in. Callers hand packets to send(),
 * which only queues them. A daemon receiver thread started by the constructor polls the wrapped
 * bus, sends queued messages one at a time as single or segmented frames, and answers the module's
 * first frames with a flow-control frame. It turns each completed reply into a KWP2000 packet on a
 * blocking receive queue, which read(), wait() and sendAndWait() consume; setRunning(false) ends
 * the thread's loop.
 */
package com.torriza.vei.gordon.mwm;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Deprecated
class TransportBus implements Bus {

	private int moduleAddress;
	private int serviceToolAddress;
	private Bus bus;
	/**
	 * Filled only by the receiver thread and drained by read(); the blocking queue lets read()
	 * wait up to its timeout.
	 */
	private BlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<Packet>();
	/**
	 * Written by callers of send() and polled by the receiver thread, so a concurrent queue is
	 * used; entries stay here while a segmented transmit is in progress.
	 */
	private Queue<Packet> sendQueue = new ConcurrentLinkedQueue<Packet>();

	public TransportBus(Bus bus, int moduleAddress, int serviceToolAddress) {
		this.moduleAddress = moduleAddress;
		this.serviceToolAddress = serviceToolAddress;
		// The receiver thread works on this clone, which is switched to running here because the
		// thread loop stops as soon as isRunning() is false.
		this.bus = bus.clone();
		this.bus.setRunning(true);
		startReceiver();
	}

	@Override
	public PacketBus clone() {
		throw new Error("clone() not implemented for " + getClass().getName());
	}

	@Override
	public boolean isRunning() {
		return bus.isRunning();
	}

	private void enqueueReceived(Packet p) {
		receiveQueue.add(p);
	}

	@Override
	public Packet read(int timeout) {
		try {
			// Returns null when nothing arrives within timeout milliseconds or when the wait is
			// interrupted.
			return receiveQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public void send(Packet p) {
		// Only queues the packet; the receiver thread transmits it on a later pass of its loop.
		sendQueue.add(p);
	}

	@Override
	public Packet sendAndWait(Packet packet, Filter filter, int timeout, int tries) {
		// Earlier replies are dropped so that only answers arriving after this request can match.
		receiveQueue.clear();
		send(packet);
		// Each try is one read of up to timeout ms, and a reply that fails the filter is consumed
		// and lost, so tries=3 examines at most three received packets.
		while (tries-- > 0) {
			Packet out = read(timeout);
			if (out != null && filter.matches(out)) {
				return out;
			}
		}
		return null;
	}

	@Override
	public void setRunning(boolean b) {
		bus.setRunning(b);
	}

	private void startReceiver() {
		Thread t = new Thread() {

			@Override
			public void run() {

				// Reassembly state for one incoming segmented message; tpRxSeqExpected of -1 means
				// no message is open.
				byte[] tpRxData = null;
				int tpRxPos = -1;
				int tpRxSize = -1;
				int tpRxSeqExpected = -1;

				// Transmit state for one outgoing segmented message; tpTxSeq of -1 means none is
				// active and the send queue may be polled.
				byte[] tpTxData = null;
				int tpTxPos = -1;
				int tpTxSize = -1;
				int tpTxSeq = -1;
				long tpTxWaitStart = 0;

				while (bus.isRunning()) {

					// A 1 ms read keeps the loop turning, so queued sends are serviced even when
					// nothing arrives.
					Packet p = bus.read(1);

					// Without flow control from the module within N_Bs (1000 ms), the transmit is
					// abandoned so the queued messages can go out.
					if (tpTxSeq != -1 && System.currentTimeMillis() - tpTxWaitStart > 1000) {
						tpTxSeq = -1;
					}

					if (tpTxSeq == -1) {

						Packet activetpTxMessage = null;

						// Messages of up to 7 bytes go out at once and the loop takes the next
						// one; the first longer message starts a segmented transmit and ends
						// polling until it finishes or is abandoned.
						while (activetpTxMessage == null) {

							activetpTxMessage = sendQueue.poll();

							if (activetpTxMessage == null) {
								break;
							}

							if (activetpTxMessage.getLength() <= 7) {
								// send single packet
								byte[] data = { 0, 0, 0, 0, 0, 0, 0, 0 };
								data[0] = (byte) activetpTxMessage.getLength();
								System.arraycopy(activetpTxMessage.getData(), 0, data, 1, data[0]);
								bus.send(PacketImpl.newJ1939(false, 0xda00, serviceToolAddress, moduleAddress, 6, 0, data));
								activetpTxMessage = null; // go to next packet
								continue;

							} else {
								// setup for multi packet send (send first packet only)
								byte[] data = { 0, 0, 0, 0, 0, 0, 0, 0 };
								// First frame: high nibble 1 plus a 12-bit length, then the first
								// 6 data bytes; a 20-byte message gives 0x10, 0x14 and leaves
								// tpTxPos at 6.
								data[0] = (byte) (0x10 + ((activetpTxMessage.getLength() >> 8) & 0xf));
								data[1] = (byte) (activetpTxMessage.getLength());
								System.arraycopy(activetpTxMessage.getData(), 0, data, 2, 6);
								bus.send(PacketImpl.newJ1939(false, 0xda00, serviceToolAddress, moduleAddress, 6, 0, data));
								tpTxData = activetpTxMessage.getData();
								tpTxSize = activetpTxMessage.getLength();
								tpTxSeq = 1;
								tpTxPos = 6;
								tpTxWaitStart = System.currentTimeMillis();
								break;
							}
						}
					}

					if ((p != null) && p.getProtocol().implementsProtocol(Protocol.J1939)) {

						// Frames with any other ID or addresses are ignored.
						boolean match = (p.getId() == 0xda00) & (p.getDestinationAddress() == serviceToolAddress) & (p.getSourceAddress() == moduleAddress);

						if (match) {

							// The high nibble of the first byte selects the frame kind: 0 single,
							// 1 first, 2 consecutive, 3 flow control.
							switch (p.get8(0) >> 4) {

							case 0: { // single packet reply
								int len = p.get8(0);
								// A frame claiming more bytes than it carries is dropped.
								if (len > p.getLength() - 1) {
									break;
								}
								byte[] data = p.getData(1, len);
								Packet outP = PacketImpl.newKWP2000(false, moduleAddress, serviceToolAddress, p.getTimestamp(), data);
								enqueueReceived(outP);
								break;
							}

							case 1: // multi-packet start

								// The low 12 bits of the first two bytes give the total size, so
								// bytes 0x10 0x14 give 20.
								tpRxSize = p.get16BigEndian(0) & 0xfff;
								if (tpRxSize < 6 || p.getLength() < 8) {
									tpRxSeqExpected = -1;
									break;
								}
								tpRxData = new byte[tpRxSize];
								System.arraycopy(p.getData(), 2, tpRxData, 0, 6);
								tpRxPos = 6;
								tpRxSeqExpected = 1;
								// Answers the first frame with a flow-control frame (high nibble
								// 3, status 0) so that the module sends its consecutive frames.
								bus.send(PacketImpl.newJ1939(false, 0xda00, serviceToolAddress, moduleAddress, 6, 0, new byte[] { 0x30, 0, 0, 0, 0, 0, 0, 0 }));

								break;

							case 2: // multi-packet data

								int sequence = p.get8(0) & 0xf;

								// An out-of-order frame, or one arriving while no message is open
								// (expected -1), abandons the reassembly.
								if (tpRxSeqExpected == sequence) {

									// The last frame may carry fewer than 7 bytes: for 20 bytes,
									// frames 1 and 2 move tpRxPos from 6 to 13 to 20.
									int lenToCopy = Math.min(7, tpRxSize - tpRxPos);

									if (lenToCopy > p.getLength() - 1) {
										tpRxSeqExpected = -1;
										break;
									}

									System.arraycopy(p.getData(), 1, tpRxData, tpRxPos, lenToCopy);

									tpRxPos += lenToCopy;

									if (tpRxPos == tpRxSize) {
										// we have received the whole packet
										tpRxSeqExpected = -1;
										Packet outP = PacketImpl.newKWP2000(false, moduleAddress, serviceToolAddress, p.getTimestamp(), tpRxData);
										enqueueReceived(outP);

									} else {
										// Sequence numbers wrap from 15 back to 0.
										tpRxSeqExpected = (tpRxSeqExpected + 1) & 0xf;
									}

								} else {
									tpRxSeqExpected = -1;
								}
								break;

							case 3: // flow
								if (tpTxSeq != -1) {

									if ((p.get8(0) & 0xf) == 0) { // flow status: continue to send
										// The second byte is how many consecutive frames to send
										// before waiting again, and 0 is replaced with 586.
										int blockSize = p.get8(1);

										if (blockSize == 0) {
											blockSize = 586;
										}

										// send blockSize packets
										for (int i = 0; i < blockSize; i++) {
											byte[] data = { (byte) (0x20 + tpTxSeq), 0, 0, 0, 0, 0, 0, 0 };
											// The final frame is zero-padded to 8 bytes; tpTxPos
											// can then pass tpTxSize, which ends the transmit.
											System.arraycopy(tpTxData, tpTxPos, data, 1, Math.min(7, tpTxSize - tpTxPos));
											bus.send(PacketImpl.newJ1939(false, 0xda00, serviceToolAddress, moduleAddress, 6, 0, data));
											tpTxPos += 7;
											tpTxSeq = (tpTxSeq + 1) & 0xf;
											if (tpTxPos >= tpTxSize) {
												tpTxSeq = -1;
												break;
											}
										}
										// Restarts the timeout so that the next flow-control frame
										// gets the full wait.
										tpTxWaitStart = System.currentTimeMillis();
									} else {
										// Any non-zero flow status abandons the transmit.
										tpTxSeq = -1;
									}
								}
								break;
							}
						}
					}
				}
			}
		};

		// As a daemon, the receiver does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public Packet wait(Filter filter, int timeout) {
		// Only the next packet read is checked; a non-matching one is consumed and null is
		// returned.
		Packet out = read(timeout);
		if (out != null && filter.matches(out)) {
			return out;
		} else {
			return null;
		}
	}
}
