/*
 * A simulated module first answers a session request with response pending and then with the
 * positive answer. The translator must return only the final answer's payload.
 */
package itec.util.adapter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ISO15765TranslatorTest {

	private static Packet frame(int... data) {
		return PacketImpl.newPacket(Protocol.J1939, 0xDA00, 0x00, 0xFA, 6, data);
	}

	@Test
	public void waitsPastResponsePendingForTheAnswer() throws Exception {
		PacketBus medium = PacketBus.newInstance();
		final Bus ecm = medium.clone();
		Thread module = new Thread() {
			public void run() {
				Packet request = ecm.read(2000);
				if (request == null || request.getId() != 0xDA00) return;
				// The first byte of each frame is the single-frame length; 7F 10 78 is the
				// negative response meaning response pending, and 50 01 is the positive answer to
				// 10 01.
				ecm.send(frame(3, 0x7F, 0x10, 0x78, 0, 0, 0, 0));
				ecm.send(frame(2, 0x50, 0x01, 0, 0, 0, 0, 0));
			}
		};
		module.start();
		ISO15765Translator translator = new ISO15765Translator(medium, 0x00, 0xFA, 500, 3);
		Packet answer = translator.sendAndWait(PacketImpl.newKWP2000(false, 0x00, 0xFA, 0L, new byte[] { 0x10, 0x01 }), 2000);
		module.join();
		assertArrayEquals(new byte[] { 0x50, 0x01 }, answer.getData());
	}
}
