/*
 * Works as a layer over a single-frame bus. For a broadcast, send transmits every piece itself;
 * otherwise it stores the message and sends an RTS, and the pieces wait for a CTS arriving through
 * handle. handle sorts transport frames by PGN and address. handleControl opens receive sessions
 * and answers CTS requests, and handleData fills a session and delivers it on its last piece.
 * Sessions are keyed by peer address, so each peer has at most one transfer in each direction.
 */
package itec.util.adapter.j1939;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.util.adapter.LayerBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * J1939-21 transport on top of a bus of single frames. Packets of more than 8 bytes are sent in
 * pieces: to the global address as a broadcast (BAM, 50 ms between frames), to one address
 * after its clear-to-send (RTS/CTS). Received pieces addressed to this node's address, or
 * broadcast, are put together and read as one packet; all other frames pass as they are.
 */
public class J1939TransportProtocol extends LayerBus {

	private static final int TP_CM = 0xEC00, TP_DT = 0xEB00;
	private static final int RTS = 16, CTS = 17, EOM_ACK = 19, BAM = 32, ABORT = 255;
	private static final int GLOBAL = 0xFF, PRIORITY = 7, BAM_GAP_MS = 50;

	private final int address;
	/** Messages being received, by sender address. */
	private final Map<Integer, Session> incoming = new ConcurrentHashMap<Integer, Session>();
	/** Messages waiting for a clear-to-send, by destination address. */
	private final Map<Integer, Session> outgoing = new ConcurrentHashMap<Integer, Session>();

	/** One message in pieces. */
	private static final class Session {
		final int pgn, source, destination, priority, packets;
		final byte[] data;

		Session(int pgn, int source, int destination, int priority, byte[] data) {
			this.pgn = pgn;
			this.source = source;
			this.destination = destination;
			this.priority = priority;
			this.data = data;
			// Rounds up to 7-byte pieces, so 20 bytes take 3 pieces.
			this.packets = (data.length + 6) / 7;
		}
	}

	/**
	 * @param address this node's source address on the bus
	 */
	public J1939TransportProtocol(Bus bus, int address) {
		super(bus);
		this.address = address;
		setRunning(true);
	}

	@Override
	public Bus clone() {
		return new J1939TransportProtocol(bus, address);
	}

	@Override
	public void send(Packet p) {
		if (p.getLength() <= 8) {
			raw.send(p);
			return;
		}
		// The session's source is this node's address, not the packet's own source.
		Session s = new Session(p.getId(), address, p.getDestinationAddress(), p.getPriority(), p.getData(0, p.getLength()));
		if (s.destination == GLOBAL) {
			// The BAM carries size low, size high, the piece count and 0xFF. send then blocks for
			// about 50 ms per piece, so 3 pieces take roughly 150 ms.
			control(s, BAM, s.data.length, s.data.length >> 8, s.packets, 0xFF);
			for (int seq = 1; seq <= s.packets; seq++) {
				sleep(BAM_GAP_MS);
				piece(s, seq);
			}
		} else {
			// A second long message to the same address replaces the one still waiting for its
			// CTS.
			outgoing.put(s.destination, s);
			control(s, RTS, s.data.length, s.data.length >> 8, s.packets, 0xFF);
		}
	}

	@Override
	protected void handle(Packet p) {
		// Keeps bits 8-17 and drops the low byte, which carries the destination for these PGNs, so
		// 0xEC3D gives 0xEC00.
		int pgn = p.getId() & 0x3FF00;
		if (p.getProtocol() != Protocol.J1939 || (pgn != TP_CM && pgn != TP_DT)) {
			receive(p);
		} else if (p.getDestinationAddress() != address && p.getDestinationAddress() != GLOBAL) {
			return;
		} else if (pgn == TP_CM && p.getLength() >= 8) {
			handleControl(p);
		} else if (pgn == TP_DT && p.getLength() >= 1) {
			handleData(p);
		}
	}

	private void handleControl(Packet p) {
		int sa = p.getSourceAddress();
		// Bytes 5-7 hold the PGN of the message being transferred, low byte first, matching what
		// control writes.
		int pgn = p.get24(5);
		switch (p.get8(0)) {
		case RTS:
		case BAM: {
			// The size is read from bytes 1-2. An RTS or BAM from a sender replaces any unfinished
			// session from it.
			Session s = new Session(pgn, sa, p.getDestinationAddress(), p.getPriority(), new byte[p.get16(1)]);
			incoming.put(sa, s);
			// Only an RTS is answered: the CTS asks for every piece, starting at 1.
			if (p.get8(0) == RTS) control(reply(s), CTS, s.packets, 1, 0xFF, 0xFF);
			break;
		}
		case CTS: {
			Session s = outgoing.get(sa);
			// A CTS for a PGN other than the stored message's is ignored.
			if (s == null || s.pgn != pgn) break;
			for (int seq = p.get8(2), n = 0; n < p.get8(1) && seq <= s.packets; seq++, n++) piece(s, seq);
			break;
		}
		case EOM_ACK:
		case ABORT:
			outgoing.remove(sa);
			break;
		}
	}

	private void handleData(Packet p) {
		Session s = incoming.get(p.getSourceAddress());
		if (s == null) return;
		int seq = p.get8(0);
		int at = (seq - 1) * 7;
		// Sequence number 0, or a piece starting beyond the announced size, is ignored.
		if (seq < 1 || at >= s.data.length) return;
		p.getData(1, s.data, at, Math.min(Math.min(7, s.data.length - at), p.getLength() - 1));
		// The message is delivered when the last sequence number arrives; pieces are not counted.
		if (seq == s.packets) {
			incoming.remove(s.source);
			// Broadcasts get no end-of-message acknowledgement.
			if (s.destination != GLOBAL) control(reply(s), EOM_ACK, s.data.length, s.data.length >> 8, s.packets, 0xFF);
			// The rebuilt packet keeps the original PGN, sender, destination and priority.
			receive(PacketImpl.newJ1939(false, s.pgn, s.source, s.destination, s.priority, p.getTimestamp(), s.data));
		}
	}

	/** The same message seen from its receiver, for answering its sender. */
	private Session reply(Session s) {
		// Swaps the roles so control and piece address the original sender, always at priority 7.
		return new Session(s.pgn, address, s.source, PRIORITY, s.data);
	}

	private void control(Session s, int control, int b1, int b2, int b3, int b4) {
		// The PGN is written low byte first into bytes 5-7.
		byte[] d = { (byte) control, (byte) b1, (byte) b2, (byte) b3, (byte) b4, (byte) s.pgn, (byte) (s.pgn >> 8), (byte) (s.pgn >> 16) };
		raw.send(PacketImpl.newJ1939(false, TP_CM | s.destination, s.source, s.destination, PRIORITY, -1, d));
	}

	private void piece(Session s, int seq) {
		// Unused bytes of the last piece stay 0xFF.
		byte[] d = { (byte) seq, -1, -1, -1, -1, -1, -1, -1 };
		int at = (seq - 1) * 7;
		System.arraycopy(s.data, at, d, 1, Math.min(7, s.data.length - at));
		raw.send(PacketImpl.newJ1939(false, TP_DT | s.destination, s.source, s.destination, PRIORITY, -1, d));
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is kept for the caller, but the send goes on: later sleeps return
			// at once, so the remaining pieces go out without the gap.
			Thread.currentThread().interrupt();
		}
	}
}
