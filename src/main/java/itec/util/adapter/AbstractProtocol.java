/*
 * Sending encodes a Packet through the subclass's encodeMessage and hands the bytes to the
 * adapter. Reading fills a buffer from the adapter and lets decodeMessage build the Packet. The
 * static helpers split a received frame into timestamp, CAN id and payload, and encodeCAN builds
 * the CAN send frame that the CAN subclasses share.
 */
package itec.util.adapter;

import com.torriza.vei.adapter.Resources;

import itec.util.Messages;
import itec.util.SAEModuleNames;

import java.util.List;

/**
 * What the protocols without J1939 or J1708 addressing share: the adapter's frames are the
 * protocol bytes after a 4-byte big-endian timestamp on receive, and nothing is added on send.
 * These protocols have no transport layer, no playback form and no module names.
 */
abstract class AbstractProtocol implements Protocol {

	protected final Messages msg = Messages.getMessages(Resources.class);

	private final String name;
	private final String connection;

	AbstractProtocol(String name, String connection) {
		this.name = name;
		this.connection = connection;
	}

	/** The payload of a received frame, without its timestamp and header bytes. */
	protected static byte[] payload(byte[] message, int offset, int len, int header) {
		// len counts the 4 timestamp bytes and the header: len 15 with header 3 copies 8 bytes
		// starting at offset + 7, and a len below 4 + header throws NegativeArraySizeException.
		byte[] data = new byte[len - 4 - header];
		System.arraycopy(message, offset + 4 + header, data, 0, data.length);
		return data;
	}

	protected static long timestamp(byte[] message, int offset) {
		long t = 0;
		// Big-endian and unsigned: bytes 00 00 01 02 give 258, and the mask stops a byte above
		// 0x7F from sign-extending.
		for (int i = 0; i < 4; i++) t = (t << 8) | (message[offset + i] & 0xFF);
		return t;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getProtocolConnectionString() {
		return connection;
	}

	@Override
	public short sendMessage(RP1210A dll, Packet packet) throws BusException {
		return dll.SendMessage(encodeMessage(packet));
	}

	@Override
	public Packet readMessage(RP1210A dll) throws BusException {
		// Uses a fresh 2048-byte buffer for each read; a returned length of 0 or less means no
		// message and yields null.
		byte[] message = new byte[2048];
		short len = dll.readMessage(message);
		return len > 0 ? decodeMessage(message, 0, len) : null;
	}

	@Override
	public int getServiceToolAddress() {
		return -1;
	}

	@Override
	public Bus Packetize(Bus bus, int connectingAddress) {
		return null;
	}

	/** The id then the data bytes, each hex or decimal, separated by ", ". */
	@Override
	public String toShortString(Packet p, boolean showId, boolean hex) {
		StringBuilder sb = new StringBuilder();
		if (showId) sb.append(hex ? Integer.toHexString(p.getId()).toUpperCase() : String.valueOf(p.getId()));
		for (int i = 0; i < p.getLength(); i++) {
			// ", " goes before every value when the id is printed, and before every value but the
			// first when it is not.
			if (showId || i > 0) sb.append(", ");
			ShortStringHelper.appendValue((byte) p.get8(i), sb, hex);
		}
		return sb.toString();
	}

	@Override
	public Packet fromTokenizedShortString(List<String> content, boolean hasid, boolean hastimestamp) {
		// This is thrown as an Error, not a BusException, so it passes through catch blocks
		// written for bus failures.
		throw new Error(msg.msg("Protocol.Playback_not_supported", name));
	}

	@Override
	public String toLongString(Packet p) {
		return name + " " + p.getTimestamp() + " (" + toShortString(p, true, true) + ")";
	}

	@Override
	public PacketTyper.PacketTypes getPacketType(Packet p) {
		return PacketTyper.PacketTypes.UNKNOWN;
	}

	@Override
	public String getModuleName(int addr) {
		return SAEModuleNames.getSAEName(addr, this);
	}

	@Override
	public boolean implementsProtocol(Protocol otherProtocol) {
		// Each protocol is a single instance, so the identity test means a protocol implements
		// only itself.
		return otherProtocol == this;
	}

	@Override
	public void postConnectInitialize(RP1210A rp1210a) {
	}

	/**
	 * The adapter's CAN frame: message type (1 for a 29-bit id, 0 for 11 bits), the id big-endian
	 * in 4 or 2 bytes, then up to 8 data bytes.
	 */
	protected byte[] encodeCAN(boolean extended, int id, Packet p) throws BusException {
		if (p.getLength() > 8) throw new BusException(msg.msg("Protocol.data_too_long", name, 8));
		int idLength = extended ? 4 : 2;
		byte[] buf = new byte[1 + idLength + p.getLength()];
		buf[0] = (byte) (extended ? 1 : 0);
		// Writes the id big-endian from buf[1] up to buf[idLength]: extended 0x18FEF100 gives 01
		// 18 FE F1 00, and standard 0x123 gives 00 01 23. A standard id loses any bits above 16.
		for (int i = 0; i < idLength; i++) buf[idLength - i] = (byte) (id >> (8 * i));
		p.getData(0, buf, 1 + idLength, p.getLength());
		return buf;
	}

	protected static boolean isExtendedCAN(byte[] message, int offset) {
		// The byte after the 4-byte timestamp is the message type, and any nonzero value is read
		// as a 29-bit id.
		return message[offset + 4] != 0;
	}

	/** The id of a received CAN frame (after the timestamp and the message type). */
	protected static int canId(byte[] message, int offset) {
		int idLength = isExtendedCAN(message, offset) ? 4 : 2;
		int id = 0;
		for (int i = 0; i < idLength; i++) id = (id << 8) | (message[offset + 5 + i] & 0xFF);
		return id;
	}

	protected static byte[] canData(byte[] message, int offset, int len) {
		// The header is the type byte plus 4 or 2 id bytes.
		return payload(message, offset, len, isExtendedCAN(message, offset) ? 5 : 3);
	}
}
