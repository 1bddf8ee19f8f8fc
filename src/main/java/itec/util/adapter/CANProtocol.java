/*
 * Decoded packets keep the received extended flag, so a packet read and sent again keeps its id
 * width; an id above 0x7FF is still sent as 29-bit even without the flag.
 */
package itec.util.adapter;

/**
 * Raw CAN, 11 or 29-bit ids, on the adapter's first CAN channel.
 */
public final class CANProtocol extends AbstractProtocol {

	public static final CANProtocol PROTOCOL = new CANProtocol();

	private CANProtocol() {
		super("CAN", "CAN");
	}

	@Override
	public Packet decodeMessage(byte[] message, int offset, int len) {
		return PacketImpl.newCAN(isExtendedCAN(message, offset), canId(message, offset), timestamp(message, offset), canData(message, offset, len));
	}

	@Override
	public byte[] encodeMessage(Packet p) throws BusException {
		return encodeCAN(p.isExtended() || p.getId() > 0x7FF, p.getId(), p);
	}
}
