/*
 * Wraps one medium in three J1939 endpoints with their own addresses. A 20-byte message to one
 * address and a 10-byte broadcast to 0xFF must arrive whole, the broadcast at both other
 * endpoints, while an 8-byte message passes through unchanged.
 */
package itec.util.adapter.j1939;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;

import org.junit.Test;

public class J1939TransportProtocolTest {

	/**
	 * Bytes 0, 1, 2 and so on, so any missing or reordered piece changes the array.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) i;
		return b;
	}

	@Test
	public void longMessagesCrossInPiecesToOneAddressAndToAll() {
		PacketBus medium = PacketBus.newInstance();
		Bus tool = Protocol.J1939.Packetize(medium, 0xF9);
		Bus ecm = Protocol.J1939.Packetize(medium, 0x00);
		Bus other = Protocol.J1939.Packetize(medium, 0x03);

		ecm.send(PacketImpl.newPacket(Protocol.J1939, 0xC200, 0x00, 0xF9, 6, bytes(20)));
		Packet dm20 = tool.read(2000);
		assertNotNull(dm20);
		assertEquals(0xC200, dm20.getId());
		assertEquals(0x00, dm20.getSourceAddress());
		assertArrayEquals(bytes(20), dm20.getData());

		ecm.send(PacketImpl.newPacket(Protocol.J1939, 0xFEDA, 0x00, 0xFF, 6, bytes(10)));
		Packet softwareId = other.read(2000);
		assertNotNull(softwareId);
		assertArrayEquals(bytes(10), softwareId.getData());
		assertArrayEquals(bytes(10), tool.read(2000).getData());

		Packet single = PacketImpl.newPacket(Protocol.J1939, 0xF004, 0x00, 0xFF, 3, bytes(8));
		ecm.send(single);
		// Eight bytes fit one frame, so the packet read back equals the one sent.
		assertEquals(single, tool.read(2000));
	}
}
