/*
 * Works as a layer over another bus. send stores an outgoing long packet under its receiver and
 * announces it with an RTS; frames arriving through handle drive the rest of the exchange.
 * handleControl answers an RTS with a CTS for every segment from 1, and answers a CTS by sending
 * the segments it asks for. handleData copies segments into the sender's buffer and delivers the
 * whole message when the last segment arrives. The incoming and outgoing maps are the only state
 * that send and handle share, and there is one transfer per peer MID in each direction.
 */
package itec.util.adapter.j1708;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.util.adapter.LayerBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * J1587 connection-mode transfer on top of a J1708 bus. A message too long for one J1708 frame
 * (more than 18 data bytes) is sent in segments of 15 bytes with PID 198, after a
 * request-to-send on PID 197 and the receiver's clear-to-send. Segments sent to this node's MID
 * are put together, acknowledged with end-of-message, and read as one packet whose id is the
 * first transferred byte (the PID) and whose data are the rest. All other frames pass as they
 * are.
 *
 * PID 197 data: count, receiver MID, control (1 RTS: segments, size low, size high; 2 CTS:
 * segments, first segment; 3 EOM; 255 abort). PID 198 data: count, receiver MID, segment, data.
 */
public class J1708TransportProtocol extends LayerBus {

	private static final int CM = 197, CD = 198;
	private static final int RTS = 1, CTS = 2, EOM = 3, ABORT = 255;
	private static final int SEGMENT = 15, SINGLE_MAX = 18, PRIORITY = 8;

	private final int mid;
	/** Transfers being received, by sender MID. */
	private final Map<Integer, byte[]> incoming = new ConcurrentHashMap<Integer, byte[]>();
	/** Transfers waiting for a clear-to-send, by receiver MID. */
	private final Map<Integer, byte[]> outgoing = new ConcurrentHashMap<Integer, byte[]>();

	/**
	 * @param mid this node's MID, e.g. 172 for the service tool
	 */
	public J1708TransportProtocol(Bus bus, int mid) {
		super(bus);
		this.mid = mid;
		setRunning(true);
	}

	@Override
	public Bus clone() {
		return new J1708TransportProtocol(bus, mid);
	}

	/**
	 * The destination of a long message is the receiver's MID.
	 */
	@Override
	public void send(Packet p) {
		// A packet of exactly 18 data bytes still goes out as one frame.
		if (p.getLength() <= SINGLE_MAX) {
			raw.send(p);
			return;
		}
		// The PID is put in front of the data, so a 30-byte packet becomes 31 bytes: 3 segments of
		// 15, 15 and 1 bytes.
		byte[] message = new byte[p.getLength() + 1];
		message[0] = (byte) p.getId();
		p.getData(0, message, 1, p.getLength());
		// A second long message to the same MID replaces the one still waiting for its CTS.
		outgoing.put(p.getDestinationAddress(), message);
		// The size goes low byte first, and control keeps only the low 8 bits of each value. For
		// example, a size of 300 is sent as 44 and 1.
		control(p.getDestinationAddress(), RTS, segments(message.length), message.length, message.length >> 8);
	}

	private static int segments(int size) {
		// Rounds up, so 31 bytes need 3 segments and 30 bytes need 2.
		return (size + SEGMENT - 1) / SEGMENT;
	}

	@Override
	protected void handle(Packet p) {
		// Only PIDs 197 and 198 of J1708 are transport frames. Every other frame, from any
		// protocol, goes straight to the queue.
		boolean transport = p.getProtocol() == Protocol.J1708 && (p.getId() == CM || p.getId() == CD);
		if (!transport) {
			receive(p);
		} else if (p.getLength() >= 3 && p.get8(1) == mid) {
			if (p.getId() == CM) handleControl(p);
			else handleData(p);
		}
	}

	private void handleControl(Packet p) {
		int sender = p.getSourceAddress();
		switch (p.get8(2)) {
		case RTS:
			// The buffer is sized from the 16-bit value at data offset 4, so an RTS shorter than 6
			// bytes is ignored. A new RTS from the same sender replaces any transfer from it that
			// is still open.
			if (p.getLength() < 6) break;
			incoming.put(sender, new byte[p.get16(4)]);
			// Asks for as many segments as the RTS announced, starting with segment 1.
			control(sender, CTS, p.get8(3), 1);
			break;
		case CTS: {
			byte[] message = outgoing.get(sender);
			if (message == null || p.getLength() < 5) break;
			// Sends at most the requested count, starting at the requested segment, and stops
			// after the last segment of the message.
			for (int seg = p.get8(4), n = 0; n < p.get8(3) && seg <= segments(message.length); seg++, n++) {
				int at = (seg - 1) * SEGMENT;
				int len = Math.min(SEGMENT, message.length - at);
				byte[] d = new byte[3 + len];
				// The count byte covers the receiver MID, the segment number and the data, hence 2
				// + len.
				d[0] = (byte) (2 + len);
				d[1] = (byte) sender;
				d[2] = (byte) seg;
				System.arraycopy(message, at, d, 3, len);
				raw.send(PacketImpl.newPacket(Protocol.J1708, CD, mid, sender, PRIORITY, d));
			}
			break;
		}
		case EOM:
		case ABORT:
			// End and abort both drop the stored message, so a later CTS from that MID finds
			// nothing to send.
			outgoing.remove(sender);
			break;
		}
	}

	private void handleData(Packet p) {
		int sender = p.getSourceAddress();
		byte[] message = incoming.get(sender);
		int seg = p.get8(2);
		int at = (seg - 1) * SEGMENT;
		// Segments with no open transfer, segment number 0, or a start beyond the announced size
		// are ignored.
		if (message == null || seg < 1 || at >= message.length) return;
		// Copies no more than 15 bytes, the remainder of the buffer, and the data the frame
		// actually holds.
		p.getData(3, message, at, Math.min(Math.min(SEGMENT, message.length - at), p.getLength() - 3));
		// The message is delivered when the highest segment number arrives; earlier segments are
		// not counted.
		if (seg == segments(message.length)) {
			incoming.remove(sender);
			control(sender, EOM);
			byte[] data = new byte[message.length - 1];
			System.arraycopy(message, 1, data, 0, data.length);
			// The sender becomes the source and this node the destination. The first byte, masked
			// to 0-255, becomes the id.
			receive(PacketImpl.newPacket(Protocol.J1708, message[0] & 0xFF, sender, mid, PRIORITY, p.getTimestamp(), data));
		}
	}

	private void control(int receiver, int... values) {
		byte[] d = new byte[2 + values.length];
		// The count covers the receiver MID and the values; an RTS, with four values, gets 5.
		d[0] = (byte) (1 + values.length);
		d[1] = (byte) receiver;
		for (int i = 0; i < values.length; i++) d[2 + i] = (byte) values[i];
		raw.send(PacketImpl.newPacket(Protocol.J1708, CM, mid, receiver, PRIORITY, d));
	}
}
