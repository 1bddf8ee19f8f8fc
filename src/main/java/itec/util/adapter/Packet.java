/*
 * Built by each protocol's decodeMessage through PacketImpl. Encoders read it back through
 * getLength, get8 and getData, and the meaning of the id differs from protocol to protocol.
 */
package itec.util.adapter;

/**
 * A frame of one bus protocol: addresses, priority, timestamp and payload. Multi-byte getters
 * read the payload from the given index; get8 and friends return unsigned values.
 *
 * @see PacketImpl
 */
public interface Packet {

	public Protocol getProtocol();

	/** The PGN for J1939, the PID for J1708, the CAN id for CAN. */
	public int getId();

	public int getSourceAddress();

	public int getDestinationAddress();

	public int getPriority();

	/** Milliseconds, as given by the adapter or the creator. */
	public long getTimestamp();

	/** The wall clock when this object was created. */
	public long getSystemTime();

	/** Extended CAN id, or fast init for keyword protocols. */
	public boolean isExtended();

	public int getLength();

	public byte[] getData();

	public byte[] getData(int startByte, int length);

	/**
	 * Copies into the caller's buffer, which lets encoders place the data after a header without
	 * making another array.
	 */
	public void getData(int srcPos, byte[] destBuf, int destPos, int length);

	public int get8(int index);

	public int get16(int index);

	public int get16BigEndian(int index);

	public int get24(int index);

	public int get24BigEndian(int index);

	/**
	 * Returning a long keeps a 32-bit value above 0x7FFFFFFF positive.
	 */
	public long get32(int index);

	public long get32BigEndian(int index);

	public String toShortString(boolean printId, boolean printTimestamp);
}
