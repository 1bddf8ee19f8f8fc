/*
 * Decoding keeps the id, timestamp and data and passes zeros for the other fields of
 * PacketImpl.newPacket. Encoding applies the id rule to each packet, so 0x123 goes with a 2-byte
 * id and 0x800 with a 4-byte id.
 */
package itec.util.adapter;

/**
 * Raw CAN on the adapter's second CAN channel. Packets carry no extended flag here: an id above
 * 0x7FF is sent as a 29-bit id.
 */
public final class CAN2Protocol extends AbstractProtocol {

	public static final CAN2Protocol PROTOCOL = new CAN2Protocol();

	private CAN2Protocol() {
		super("CAN2", "CAN:Channel=2");
	}

	@Override
	public Packet decodeMessage(byte[] message, int offset, int len) {
		return PacketImpl.newPacket(this, canId(message, offset), 0, 0, 0, timestamp(message, offset), canData(message, offset, len));
	}

	@Override
	public byte[] encodeMessage(Packet p) throws BusException {
		return encodeCAN(p.isExtended() || p.getId() > 0x7FF, p.getId(), p);
	}
}
