/*
 * Splits the 29-bit id into priority (bits 26-28), PGN (bits 8-25) and source address (bits 0-7),
 * and encoding packs them back the same way, always as an extended id.
 */
package itec.util.adapter;

/**
 * CAN with J1939-style 29-bit ids (priority, PGN, source address) but no J1939 transport or
 * destination handling. The packet's id is the PGN.
 */
public final class EVProtocol extends AbstractProtocol {

	public static final EVProtocol PROTOCOL = new EVProtocol();

	private EVProtocol() {
		super("EVCAN", "CAN");
	}

	@Override
	public Packet decodeMessage(byte[] message, int offset, int len) {
		int id = canId(message, offset);
		// For id 0x18FEF100 this gives priority 6, PGN 0xFEF1 and source 0.
		return PacketImpl.newEV(true, (id >> 8) & 0x3FFFF, id & 0xFF, (id >> 26) & 0x07, timestamp(message, offset), canData(message, offset, len));
	}

	@Override
	public byte[] encodeMessage(Packet p) throws BusException {
		int id = ((p.getPriority() & 0x07) << 26) | ((p.getId() & 0x3FFFF) << 8) | (p.getSourceAddress() & 0xFF);
		return encodeCAN(true, id, p);
	}
}
