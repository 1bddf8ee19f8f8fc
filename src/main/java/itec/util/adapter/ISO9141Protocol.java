/*
 * Decoding strips only the 4-byte timestamp and encoding adds nothing, so the data passes
 * unchanged between packet and adapter; no length limit is checked.
 */
package itec.util.adapter;

/**
 * ISO 9141: the packet's data is the whole message, addresses included, so it goes to the
 * adapter as it is.
 */
public final class ISO9141Protocol extends AbstractProtocol {

	public static final ISO9141Protocol PROTOCOL = new ISO9141Protocol();

	private ISO9141Protocol() {
		super("ISO9141", "ISO9141");
	}

	@Override
	public Packet decodeMessage(byte[] message, int offset, int len) {
		return PacketImpl.newISO9141(timestamp(message, offset), payload(message, offset, len, 0));
	}

	@Override
	public byte[] encodeMessage(Packet p) throws BusException {
		return p.getData(0, p.getLength());
	}
}
