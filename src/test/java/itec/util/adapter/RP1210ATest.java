package itec.util.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import org.junit.Test;

public class RP1210ATest {

	@Test
	public void twoAdaptersExchangeJ1939AndJ1708FramesOverTheLoopbackCable() throws Exception {
		ServerSocket free = new ServerSocket(0);
		System.setProperty(RP1210A.PORT_PROPERTY, String.valueOf(free.getLocalPort()));
		free.close();

		PacketBus toolSide = PacketBus.newInstance();
		PacketBus truckSide = PacketBus.newInstance();
		RP1210A toolAdapter = new RP1210A(toolSide.clone());
		RP1210A truckAdapter = new RP1210A(truckSide.clone());
		Bus tool = toolSide.clone();
		Bus truck = truckSide.clone();
		toolAdapter.connect();
		truckAdapter.connect();
		try {
			tool.send(PacketImpl.newPacket(Protocol.J1939, 0xEA00, 0xF9, 0x00, 6, new int[] { 0xEC, 0xFE, 0x00 }));
			Packet request = truck.read(2000);
			assertNotNull(request);
			assertSame(Protocol.J1939, request.getProtocol());
			assertEquals(0xEA00, request.getId());
			assertEquals(0xF9, request.getSourceAddress());
			assertEquals(0x00, request.getDestinationAddress());
			assertEquals(6, request.getPriority());
			assertArrayEquals(new byte[] { (byte) 0xEC, (byte) 0xFE, 0x00 }, request.getData());

			truck.send(PacketImpl.newPacket(Protocol.J1708, 190, 0x80, 0xFF, 3, new int[] { 0x10, 0x27 }));
			Packet pid = tool.read(2000);
			assertNotNull(pid);
			assertSame(Protocol.J1708, pid.getProtocol());
			assertEquals(190, pid.getId());
			assertEquals(0x80, pid.getSourceAddress());
			assertEquals(10000, pid.get16(0));

			assertNull("nothing comes back to the sender", tool.read(100));
			assertNull(truck.read(10));
		} finally {
			toolAdapter.disconnect();
			truckAdapter.disconnect();
		}
	}
}
