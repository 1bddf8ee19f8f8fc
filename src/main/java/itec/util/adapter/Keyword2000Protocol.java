/*
 * Decoding reads the format byte right after the timestamp, then the target and the source;
 * encoding builds the same header in front of the data.
 */
package itec.util.adapter;

/**
 * Keyword 2000 messages with a physical-addressing header: format byte, target, source, then
 * the service data. The format byte is 0x80 plus the data length when it is below 64;
 * otherwise it is 0x80 and a length byte follows the source. The adapter adds the checksum.
 */
public final class Keyword2000Protocol extends AbstractProtocol {

	public static final Keyword2000Protocol PROTOCOL = new Keyword2000Protocol();

	private Keyword2000Protocol() {
		super("KWP2000", "KWP2000");
	}

	@Override
	public Packet decodeMessage(byte[] message, int offset, int len) {
		// A format byte with zero in its low six bits, in a frame longer than 7 bytes, means a
		// length byte follows, so the header is 4 bytes.
		int header = (message[offset + 4] & 0x3F) == 0 && len > 7 ? 4 : 3;
		return PacketImpl.newKWP2000(false, message[offset + 6] & 0xFF, message[offset + 5] & 0xFF, timestamp(message, offset),
				payload(message, offset, len, header));
	}

	@Override
	public byte[] encodeMessage(Packet p) throws BusException {
		if (p.getLength() > 255) throw new BusException(msg.msg("Protocol.data_too_long", toString(), 255));
		// 10 data bytes give format byte 0x8A; 100 data bytes give format byte 0x80 followed by
		// length byte 0x64.
		int header = p.getLength() < 64 ? 3 : 4;
		byte[] buf = new byte[header + p.getLength()];
		buf[0] = (byte) (0x80 | (header == 3 ? p.getLength() : 0));
		buf[1] = (byte) p.getDestinationAddress();
		buf[2] = (byte) p.getSourceAddress();
		if (header == 4) buf[3] = (byte) p.getLength();
		p.getData(0, buf, header, p.getLength());
		return buf;
	}
}
