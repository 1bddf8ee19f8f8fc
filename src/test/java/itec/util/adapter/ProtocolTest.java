/*
 * Encodes and decodes J1939 and J1708 packets as raw frames and as the text forms used in logs.
 * Each form must read back to the same request, and a packet of the wrong protocol or with
 * priority 0 is refused.
 */
package itec.util.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProtocolTest {

	private static final byte[] PAYLOAD = { (byte) 0xEC, (byte) 0xFE, 0x00 };

	private static List<String> tokens(String first, String line) {
		List<String> t = new ArrayList<String>();
		t.add(first);
		t.addAll(Arrays.asList(line.trim().split("[,\\s]+")));
		return t;
	}

	/**
	 * The fields every decoded form of the J1939 request must keep: id 0xEA00, sent from 0xF9 to
	 * 0x17 at priority 6, with three data bytes.
	 */
	private static void assertRequest(Packet p) {
		assertEquals(0xEA00, p.getId());
		assertEquals(0x17, p.getDestinationAddress());
		assertEquals(0xF9, p.getSourceAddress());
		assertEquals(6, p.getPriority());
		assertArrayEquals(PAYLOAD, p.getData());
	}

	@Test
	public void j1939FramesAndTextForms() throws Exception {
		J1939Protocol j1939 = J1939Protocol.PROTOCOL;
		Packet request = PacketImpl.newPacket(Protocol.J1939, 0xEA00, 0xF9, 0x17, 6, PAYLOAD);

		assertArrayEquals(new byte[] { 0x00, (byte) 0xEA, 0x00, (byte) 0x86, (byte) 0xF9, 0x17, (byte) 0xEC, (byte) 0xFE, 0x00 },
				j1939.encodeMessage(request));
		// Bytes 2 and 3, 0x12 and 0x34, give the timestamp.
		byte[] received = { 0, 0, 0x12, 0x34, 0x17, (byte) 0xEA, 0x00, 6, (byte) 0xF9, 0x17, (byte) 0xEC, (byte) 0xFE, 0x00 };
		Packet decoded = j1939.decodeMessage(received, 0, received.length);
		assertRequest(decoded);
		assertEquals(0x1234, decoded.getTimestamp());

		String shortString = request.toShortString(true, true);
		// 18EA17F9 is the 29-bit identifier: priority 6 shifted left by 26 gives 0x18000000, PGN
		// EA with destination 17 fills the next two bytes, and source F9 the last.
		assertEquals("18EA17F9, EC, FE, 00", shortString);
		assertRequest(j1939.fromTokenizedShortString(tokens("1234", shortString), true, true));

		String vector = j1939.toVectorShortString(request, true, true);
		// The vector form is read after an added time token and marks the packet as sent with Tx;
		// the time 1.5 reads back as 1500.
		assertEquals("Tx", tokens("1.5", vector).get(3));
		Packet played = j1939.fromTokenizedVectorShortString(tokens("1.5", vector), true, true);
		assertRequest(played);
		assertEquals(1500, played.getTimestamp());

		try {
			j1939.encodeMessage(PacketImpl.newPacket(Protocol.J1708, 190, 0x80, 0xFF, 3, PAYLOAD));
			fail("a J1708 packet is not encoded as J1939");
		} catch (BusException expected) {
		}
	}

	@Test
	public void j1708FramesAndShortString() throws Exception {
		J1708Protocol j1708 = J1708Protocol.PROTOCOL;
		Packet pid = PacketImpl.newPacket(Protocol.J1708, 190, 0x80, 0xFF, 3, new int[] { 0x10, 0x27 });

		assertArrayEquals(new byte[] { 3, (byte) 0x80, (byte) 190, 0x10, 0x27 }, j1708.encodeMessage(pid));
		byte[] received = { 0, 0, 0, 1, (byte) 0x80, (byte) 190, 0x10, 0x27 };
		Packet decoded = j1708.decodeMessage(received, 0, received.length);
		assertEquals(190, decoded.getId());
		assertEquals(0x80, decoded.getSourceAddress());
		// Data bytes 10 27 are read low byte first: 0x2710 is 10000.
		assertEquals(10000, decoded.get16(0));
		assertEquals("80, BE, 10, 27", decoded.toShortString(true, true));
		// With false the bytes print in decimal, padded to width three.
		assertEquals("128, 190,  16,  39", decoded.toShortString(true, false));

		try {
			j1708.encodeMessage(PacketImpl.newPacket(Protocol.J1708, 190, 0x80, 0xFF, 0, new int[] { 1 }));
			fail("priority 0 is refused");
		} catch (BusException expected) {
			assertEquals("Invalid priority: 0", expected.getMessage());
		}
	}
}
