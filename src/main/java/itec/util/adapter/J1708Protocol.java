/*
 * Converts J1708 packets between the byte layouts an RP1210A device reads and sends and the Packet
 * objects the adapter uses, and renders them as short or long text. The constructor is private, so
 * PROTOCOL is the only instance, and implementsProtocol matches by identity. sendMessage encodes
 * through encodeMessage and hands the bytes to the device. readMessage fills a buffer from the
 * device and decodes it through decodeMessage. Packetize wraps a raw bus in the J1708 transport
 * layer.
 */
package itec.util.adapter;

import com.torriza.vei.adapter.Resources;

import itec.util.Hex;
import itec.util.Messages;
import itec.util.adapter.j1708.J1708TransportProtocol;
import itec.util.j1708.J1708ModuleNames;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public final class J1708Protocol implements Protocol {

	public static final J1708Protocol PROTOCOL = new J1708Protocol();

	private J1708Protocol() {
		// Empty private constructor for singleton.
	}

	// i18n message catalog.
	private final Messages msg = Messages.getMessages(Resources.class);

	@Override
	public Bus Packetize(Bus unpacketizedBus, int toolAddress) {
		return new J1708TransportProtocol(unpacketizedBus, toolAddress);
	}

    public Protocol[] getSubProtocols() {
        return null;
    }

	/**
	 * Expects four timestamp bytes, one source-address byte and one id byte at offset, then len -
	 * 6 data bytes; e.g. len 9 copies three data bytes starting at offset + 6.
	 */
	@Override
    @SuppressWarnings("unused")
	public Packet decodeMessage(byte[] message, int offset, int len) {
		long timestamp = (((message[0 + offset] & 0xFF) << 24)
				| ((message[1 + offset] & 0xFF) << 16)
				| ((message[2 + offset] & 0xFF) << 8) | (message[3 + offset] & 0xFF));
		// The packet's timestamp is the host clock at decode time, not the four header bytes.
		timestamp = System.currentTimeMillis();
		int sourceAddr = message[4 + offset] & 0xFF;
		int id = message[5 + offset] & 0xFF;
		byte[] data = new byte[len - 6];
		System.arraycopy(message, 6 + offset, data, 0, data.length);
		// The destination is fixed at 0xFF and the priority at 0.
		return PacketImpl.newPacket(this, id, sourceAddr, 0xFF, 0, timestamp,
				data);
	}

	@Override
    public byte[] encodeMessage(Packet p) throws BusException {
		// Priority must lie in 1..8 and data must be at most 504 bytes before any output is built.
		if ((p.getPriority() < 1) || (p.getPriority() > 8)) {
			throw new BusException(msg.msg("J1708Protocol.Invalid_Priority__", String.valueOf(p.getPriority())));
		}

		if (p.getLength() > 504) {
			throw new BusException(msg.msg("J1708Protocol.Invalid_data_length._Data_too_long"));
		}

		// Output is priority, source address and id, one byte each, then the data; e.g. priority
		// 8, source 172, id 0 and two data bytes give a five-byte array.
		byte[] m = new byte[3 + p.getLength()];
		m[0] = (byte) (p.getPriority() & 0xFF);
		m[1] = (byte) (p.getSourceAddress() & 0xFF);
		m[2] = (byte) (p.getId() & 0xFF);
		p.getData(0, m, 3, p.getLength());
		return m;
	}

	@Override
	public String toString() {
		return "J1708";
	}

	@Override
    public String getProtocolConnectionString() {
		return toString();
	}

	@Override
    public int getServiceToolAddress() {
		return 172;
	}

    @Override
    public String toShortString(Packet packet, boolean header, boolean hex) {
        // Hex mode prints each byte as two uppercase digits, decimal mode right-aligned in three
        // columns; e.g. with header, source 172, id 80 and data {1, 2} give "AC, 50, 01, 02" in
        // hex.
        String format = hex ? "%02X" : "%3d";
        StringBuilder sb = new StringBuilder();
        if(header) {
	        sb.append(String.format(format, packet.getSourceAddress() & 0xFF)).append(", ");
	        sb.append(String.format(format, packet.getId() & 0xFF)).append(", ");
        }
        for(int i = 0; i < packet.getData().length; i += 1) {
        	sb.append(String.format(format, packet.getData()[i] & 0xFF));
            if(i != packet.getData().length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
	
    @Override
    public Packet fromTokenizedShortString(List<String> tokens, boolean header, boolean hex) {
        // Playback from text is not supported for J1708, so every call fails with an Error instead
        // of returning a packet.
        throw new Error(msg.msg("Protocol.Playback_not_supported", "J1708"));
    }
    
	@Override
	public String toLongString(Packet packet) {
		StringWriter sw = new StringWriter();
		sw.write(toString());
		sw.write(" " + packet.getTimestamp() + " (");
		// StringWriter writes themselves do not fail, so the catch exists only for the IOException
		// declared by the Hex writers.
		try {
			Hex.encode1ToWriter(packet.getSourceAddress(), sw);
			sw.write(", ");
			Hex.encode1ToWriter(packet.getId(), sw);
			sw.write(", ");
			sw.write(" [");
			for(int i = 0; i < packet.getData().length; i += 1) {
				Hex.encodeToWriter(packet.getData()[i], sw);
	            if(i != packet.getData().length - 1) {
	                sw.write(", ");
	            }
	        }
		} catch (IOException ioe) {
			// not gonna happen
		}
		sw.write("])");
		return sw.toString();
	}

    @Override
    public PacketTyper.PacketTypes getPacketType(Packet packet) {
        return PacketTyper.PacketTypes.UNKNOWN;
    }

    @Override
    public String getModuleName(int id) {
        return J1708ModuleNames.getSAEName(id);
    }

    @Override
    public boolean implementsProtocol(Protocol p) {
        return p == this;
    }

	@Override
	public void postConnectInitialize(RP1210A device) {
		
	}

	@Override
	public short sendMessage(RP1210A device, Packet p) throws BusException {
		return device.SendMessage(encodeMessage(p));
	}

	@Override
	public Packet readMessage(RP1210A device) throws BusException {
		// A zero length from the device means nothing was read and gives null; otherwise the first
		// len bytes of the 2048-byte buffer are decoded.
		byte[] message = new byte[2048];
		short len = device.readMessage(message);
		if (len != 0) {
			return decodeMessage(message, 0, len);
		} else {
			return null;
		}
	}
}
