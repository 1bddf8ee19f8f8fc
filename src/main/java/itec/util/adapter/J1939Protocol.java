/*
 * Converts J1939 packets between RP1210A device byte layouts and Packet objects, renders and
 * parses them as text, and classifies them by id. Addressed ids, those below 0xF000, are kept with
 * the low byte cleared and the destination held separately. decodeMessage and both text parsers
 * split the destination out, encodeMessage sends it in its own byte, and appendId folds it back
 * into the id for display. The read and send layouts differ: decodeMessage expects a ten-byte
 * header with a timestamp, while encodeMessage writes a six-byte header. The private constructor
 * leaves PROTOCOL as the single instance.
 */
package itec.util.adapter;

import com.torriza.vei.adapter.Resources;

import itec.util.Hex;
import itec.util.Messages;
import itec.util.adapter.j1939.J1939TransportProtocol;
import itec.util.j1939.J1939ModuleNames;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public final class J1939Protocol implements Protocol {

	public static final J1939Protocol PROTOCOL = new J1939Protocol();

	private J1939Protocol() {
	}

	private final Messages msg = Messages.getMessages(Resources.class);

	@Override
	public Bus Packetize(Bus unpacketizedBus, int moduleAddr) {
		return new J1939TransportProtocol(unpacketizedBus, moduleAddr);
	}

    public Protocol[] getSubProtocols() {
        return null;
    }
	
	@Override
	public String toString() {
		return "J1939";
	}

	@Override
    public String getProtocolConnectionString() {
		return toString();
	}


	/**
	 * Header at offset: bytes 0-3 are a big-endian timestamp, bytes 4-6 the id least significant
	 * byte first, byte 7 the priority, byte 8 the source and byte 9 the destination, followed by
	 * len - 10 data bytes.
	 */
	@Override
    @SuppressWarnings("unused")
	public Packet decodeMessage(byte[] message, int offset, int len) {
        long timestamp = (((message[0 + offset] & 0xFF) << 24) |
                          ((message[1 + offset] & 0xFF) << 16) |
                          ((message[2 + offset] & 0xFF) << 8)  |
                          ((message[3 + offset] & 0xFF)));
        
        int id = (    ((message[6 + offset] & 0xFF) << 16) |
                      ((message[5 + offset] & 0xFF) << 8)  |
                      ((message[4 + offset] & 0xFF)));

    	int dest_addr = 255;
    	// Ids from 0xF000 up keep destination 255 and byte 9 is ignored; e.g. id bytes 17 EA 00
    	// give 0xEA17, which is below 0xF000, so the destination comes from byte 9 and the id
    	// becomes 0xEA00.
    	if(id < 0x0000F000) {
            // handle addressed packets
            dest_addr = (message[9 + offset] & 0xFF);
            id = id & 0xFF00;
    	}
    	
		int priority = (message[7 + offset] & 0xFF);
		int source_addr = (message[8 + offset] & 0xFF);
		
		
		byte[] data = new byte[len - 10];
		System.arraycopy(message, 10 + offset, data, 0, data.length);

        // Decoded packets carry Protocol.J1939, the exact object encodeMessage requires.
        return PacketImpl.newPacket(Protocol.J1939, id, source_addr, dest_addr, priority, timestamp, data);
	}

	@Override
    public byte[] encodeMessage(Packet p) throws BusException {
		// Only packets whose protocol is the Protocol.J1939 object itself are accepted, and data
		// is capped at 255 * 7 = 1785 bytes.
		if (p.getProtocol() != Protocol.J1939) {
			throw new BusException(
					msg.msg("J1939Protocol.Invalid_protocol",
					p.getProtocol(), Protocol.J1939));
		}

		if (p.getLength() > 255 * 7) {
			throw new BusException(msg.msg("J1939Protocol.Invalid_data_length._Data_too_long"));
		}

		byte[] buf;
		buf = new byte[6 + p.getLength()];
		
        // Send layout is the id in three bytes least significant first, priority with the high bit
        // set, source, destination, then data; e.g. id 0xEA00, priority 6, source 0xF9 and
        // destination 0x00 give 00 EA 00 86 F9 00.
        buf[0] = (byte) (p.getId());
        buf[1] = (byte) (p.getId() >> 8);
        buf[2] = (byte) (p.getId() >> 16);
        buf[3] = (byte) (0x80 | p.getPriority());
        
        buf[4] = (byte) (p.getSourceAddress());
        buf[5] = (byte) (p.getDestinationAddress());
        p.getData(0, buf, 6, p.getLength());
        
		return buf;
	}



	@Override
    public int getServiceToolAddress() {
		return 0xF9;
	}


    /**
     * Token 0 is seconds as a decimal, stored as milliseconds, so "1.5" becomes 1500. With header,
     * token 2 holds priority, id and source as one hex string read at positions 0, 2 and 6, with
     * the priority shifted right by two. Token 5 is the data length, always decoded by Hex.decode
     * whatever the hex flag. Data bytes follow from token 6, and more than eight are rejected.
     */
    public Packet fromTokenizedVectorShortString(List<String> tokens, boolean header, boolean hex) {
        long timestamp = (long)(1000*Double.parseDouble(tokens.get(0)));
        int id = 0;
        int priority = 0;
        int sourceAddress = 0;
        int destinationAddress = 0;
        int offset = 6;
        
        if(header) {
            priority = Hex.decode1(tokens.get(2), 0) >> 2;
            id = Hex.decode2(tokens.get(2), 2);
            if(id < 0xF000) {
                destinationAddress = id & 0xFF;
                id = id & 0xFF00;
            }
            sourceAddress = Hex.decode1(tokens.get(2), 6);
        }
        byte[] data = new byte[Hex.decode(tokens.get(offset - 1),0)];
        if (data.length > 8) {
        	throw new IllegalArgumentException(msg.msg("J1939Protocol.Invalid_data_length._Data_too_long"));
        }
        for(int i = 0; i < data.length; i += 1) {
            data[i] = (byte)(hex ? Hex.decode1(tokens.get(i+offset), 0) : Integer.parseInt(tokens.get(i+offset)));
        }
        return PacketImpl.newPacket(this, id, sourceAddress, destinationAddress, priority, timestamp, data);
    }


    /**
     * Column order is bus number 1, the appendId fields, an x marker in hex mode, and Tx when the
     * source equals the protocol's service tool address or Rx otherwise. After that come the data
     * length and then each data byte.
     */
    public String toVectorShortString(Packet packet, boolean header, boolean hex) {
        StringBuilder sb = new StringBuilder();
    
        if(header) {
            // 0:   bus:
            ShortStringHelper.appendValue(1, sb, false);
            ShortStringHelper.appendSpace(sb);
            // 1:   Stuff:
            ShortStringHelper.appendSpace(sb);
            // 2:   IDs (3) Tx Rx RTR:
            appendId(sb, packet, hex);
            if(hex) {
                sb.append("x       ");
            } else {
                sb.append("        ");
            }
            Protocol prot = packet.getProtocol();
            boolean isTx = prot.getServiceToolAddress() == packet.getSourceAddress();
            sb.append(isTx ? "Tx   d " : "Rx   d ");
            // 3:   len:
            ShortStringHelper.appendSpace(sb);
            ShortStringHelper.appendValue(packet.getData().length, sb, false);
        }
        
        for(byte b : packet.getData()) {
            ShortStringHelper.appendSpace(sb);
            ShortStringHelper.appendValue(b, sb, hex);
        }
        
        return sb.toString();
    }

    
    /**
     * Writes the priority shifted left by two, then the id with an addressed destination folded
     * back into its low byte, then the source; e.g. priority 6, id 0xEA00 and destination 0x17
     * give 0x18 and 0xEA17. Decimal mode prints the id with %5d.
     */
    private void appendId(StringBuilder sb, Packet packet, boolean hex) {
	    int pri = packet.getPriority();
	    int id = packet.getId(); 
	    if(id < 0xF000) {
	        id |= packet.getDestinationAddress();
	    }
	    int sa = packet.getSourceAddress();
	    ShortStringHelper.appendValue((byte)(pri << 2), sb, hex);
	    if(hex) {
	        ShortStringHelper.appendValue((short)id, sb, hex);
	    } else {
	        sb.append(String.format("%5d", id));
	    }
	    ShortStringHelper.appendValue((byte)sa, sb, hex);
    }
    


    @Override
    public String toShortString(Packet packet, boolean header, boolean hex) {
        StringBuilder sb = new StringBuilder();
        
        // Without a header the result begins with ", " before the first data byte.
        if(header) {
            appendId(sb, packet, hex);
        }
        
        for(byte b : packet.getData()) {
            sb.append(", ");
            ShortStringHelper.appendValue(b, sb, hex);
        }
        
        return sb.toString();
    }

    
    @Override
    public Packet fromTokenizedShortString(List<String> tokens, boolean header, boolean hex) {
        // Token 0 is milliseconds. In hex mode data starts at index 2, because token 1 packs
        // priority, id and source. Decimal mode uses three separate header tokens, so data starts
        // at index 4. Without a header it starts at index 1.
        long timestamp = Long.parseLong(tokens.get(0));
        int id = 0;
        int priority = 0;
        int sourceAddress = 0;
        int destinationAddress = 0;
        int offset = header ? (hex ? 2 : 4) : 1;
        
        if(header) {
            if(hex) {
                priority = Hex.decode1(tokens.get(1), 0) >> 2;
                id = Hex.decode2(tokens.get(1), 2);
                sourceAddress = Hex.decode1(tokens.get(1), 6);
            } else {
                // E.g. tokens 1000, 24, 60160, 249, 1, 2 give priority 6 and id 0xEB00, which is
                // below 0xF000, so the destination is 0, the source 249 and the data {1, 2}.
                priority = Integer.parseInt(tokens.get(1)) >> 2;
                id = Integer.parseInt(tokens.get(2));
                sourceAddress = Integer.parseInt(tokens.get(3));
            }
            // As in decodeMessage, an addressed id carries its destination in the low byte.
            if(id < 0xF000) {
                destinationAddress = id & 0xFF;
                id = id & 0xFF00;
            }
        }
        byte[] data = new byte[tokens.size() - offset];
        if (data.length > 8) {
        	throw new IllegalArgumentException(msg.msg("J1939Protocol.Invalid_data_length._Data_too_long"));
        }

        for(int i = offset; i < tokens.size(); i += 1) {
            data[i - offset] = (byte)(hex ? Hex.decode1(tokens.get(i), 0) : Integer.parseInt(tokens.get(i)));
        }
        return PacketImpl.newPacket(this, id, sourceAddress, destinationAddress, priority, timestamp, data);
    }

	@Override
	public String toLongString(Packet packet) {
		StringWriter sw = new StringWriter();
		sw.write(toString());
		sw.write(" " + packet.getTimestamp() + " (");
		try {
			// Ids with bits set above bit 15 print as three hex bytes, others as two.
			if ((packet.getId() & ~0xFFFF) != 0) {
				Hex.encode3ToWriter(packet.getId(), sw);
			} else {
				Hex.encode2ToWriter(packet.getId(), sw);
			}
			sw.write(", ");
			Hex.encode1ToWriter(packet.getPriority(), sw);
			sw.write(", ");
			Hex.encode1ToWriter(packet.getSourceAddress(), sw);
			sw.write(" -> ");
			Hex.encode1ToWriter(packet.getDestinationAddress(), sw);
			sw.write(" [");
			for (int i = 0; i < packet.getData().length; i += 1) {
				Hex.encodeToWriter(packet.getData()[i], sw);
				if (i != packet.getData().length - 1) {
					sw.write(", ");
				}
			}
		} catch (IOException e) {
			// can't happen
		}
		sw.write("])");
		return sw.toString();
	}

	@Override
    public PacketTyper.PacketTypes getPacketType(Packet packet) {
	    int id = packet.getId();
	    // Exact ids are checked first, then 0xFF30, then only the high byte, so both 0xEC00 and
	    // 0xEC17 reach the transport cases.
	    switch (id) {
	    	case 0x9E00: return PacketTyper.PacketTypes.DM_29_RESPONSE;
	    	case 0xA400: return PacketTyper.PacketTypes.DM_30_RESPONSE;
	    	case 0xFD80: return PacketTyper.PacketTypes.DM_28_RESPONSE;
	    	case 0xFD82: return PacketTyper.PacketTypes.DM_27_RESPONSE;
	    	case 0xFDB5: return PacketTyper.PacketTypes.DM_23_RESPONSE;
	    	case 0xFECA: return PacketTyper.PacketTypes.DM_1_RESPONSE;
	    	case 0xFECB: return PacketTyper.PacketTypes.DM_2_RESPONSE;
	    	case 0xFECF: return PacketTyper.PacketTypes.DM_6_RESPONSE;
	    	case 0xFED4: return PacketTyper.PacketTypes.DM_12_RESPONSE;
    	}
	    if(id == 0xFF30) {
	    	return PacketTyper.PacketTypes.CMA;
	    }
	    id = id >> 8;
	    switch(id) {
	    	case 0xEB: return PacketTyper.PacketTypes.TP_DATA;
	    	case 0xEC: {
	            // For 0xEC the first data byte picks the control type, e.g. 0x10 gives TP_RTS; any
	            // other value leaves the switch and ends at UNKNOWN.
	            switch (packet.get8(0)) {
	                case 0x10: return PacketTyper.PacketTypes.TP_RTS;
	                case 0x11: return PacketTyper.PacketTypes.TP_CTS;
	                case 0x13: return PacketTyper.PacketTypes.TP_ACK;
	                case 0xFF: return PacketTyper.PacketTypes.TP_ABORT;
	            }
	    	}
	    }
        return PacketTyper.PacketTypes.UNKNOWN;
    }

    @Override
    public String getModuleName(int id) {
        return J1939ModuleNames.getSAEName(id);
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
		// A zero length from the device gives null; otherwise the first len bytes are decoded.
		byte[] message = new byte[2048];
		short len = device.readMessage(message);
		if (len != 0) {
			return decodeMessage(message, 0, len);
		} else {
			return null;
		}
	}
}
