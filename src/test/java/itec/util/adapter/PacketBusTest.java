/*
 * Connects endpoints cloned from one in-memory bus and checks delivery between them, request and
 * answer through a filter, giving up after the set number of tries, and resending on a busy reply
 * as judged by a delay-and-retry filter.
 */
package itec.util.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PacketBusTest {

	private static Bus.Filter fromSource(final int sa) {
		return new Bus.Filter() {
			public boolean matches(Packet p) {
				return p.getSourceAddress() == sa;
			}
		};
	}

	@Test
	public void endpointsExchangeJ1939AndJ1708AndSendAndWaitGivesUp() throws Exception {
		PacketBus medium = PacketBus.newInstance();
		final Bus tool = medium.clone();
		final Bus ecm = medium.clone();

		Packet request = PacketImpl.newPacket(Protocol.J1939, 0xEA00, 0xF9, 0x00, 6, new int[] { 0xDA, 0xFE, 0x00 });
		Packet pid = PacketImpl.newPacket(Protocol.J1708, 190, 0x80, 0xFF, 3, new int[] { 0x10, 0x27 });
		tool.send(request);
		ecm.send(pid);
		assertSame(request, ecm.read(500));
		assertSame(pid, tool.read(500));
		// A sender does not read its own packets back, and the medium itself receives nothing
		// here.
		assertNull("no echo to the sender", tool.read(20));
		assertNull(medium.read(20));

		Thread answer = new Thread() {
			public void run() {
				ecm.read(1000);
				// The reply from source 0x03 fails the filter and is skipped; the one from 0x00,
				// carrying 2, is returned.
				ecm.send(PacketImpl.newPacket(Protocol.J1939, 0xFEDA, 0x03, 0xFF, 6, new int[] { 1 }));
				ecm.send(PacketImpl.newPacket(Protocol.J1939, 0xFEDA, 0x00, 0xFF, 6, new int[] { 2 }));
			}
		};
		answer.start();
		Packet reply = tool.sendAndWait(request, fromSource(0x00), 1000, 1);
		answer.join();
		assertEquals(2, reply.get8(0));

		long start = System.currentTimeMillis();
		// No one answers, so each of three tries sends the request and waits 50 ms: ecm finds
		// three queued copies, and the time taken is 150 ms within 100.
		assertNull(tool.sendAndWait(request, fromSource(0x00), 50, 3));
		long took = System.currentTimeMillis() - start;
		assertEquals(3, countQueued(ecm));
		assertEquals("three tries of 50 ms", 150, took, 100);
	}

	@Test
	public void delayAndRetryFilterResendsWhenBusyAndReturnsTheFinalAnswer() throws Exception {
		PacketBus medium = PacketBus.newInstance();
		Bus tool = medium.clone();
		final Bus ecm = medium.clone();
		final AtomicInteger requests = new AtomicInteger();
		Thread module = new Thread() {
			public void run() {
				// first "cannot respond", then a negative acknowledgement
				for (int control : new int[] { 3, 1 }) {
					if (ecm.read(1000) == null) return;
					requests.incrementAndGet();
					ecm.send(PacketImpl.newPacket(Protocol.J1939, 0xE800, 0x00, 0xF9, 6, new int[] { control }));
				}
			}
		};
		module.start();
		Bus.DelayAndRetryFilter filter = new Bus.DelayAndRetryFilter() {
			public boolean matches(Packet p) {
				return p.getId() == 0xFEDA;
			}

			public int delayAndRetry(Packet p) {
				// For 0xE800 replies, control 3 returns 10 and the request is sent again; control
				// 1 returns -2 and that reply ends the wait as the answer, even though matches
				// accepts only 0xFEDA.
				return p.getId() != 0xE800 ? -1 : p.get8(0) == 3 ? 10 : -2;
			}
		};
		Packet request = PacketImpl.newPacket(Protocol.J1939, 0xEA00, 0xF9, 0x00, 6, new int[] { 0xDA, 0xFE, 0x00 });
		Packet answer = tool.sendAndWait(request, filter, 500, 3);
		module.join();
		assertEquals(1, answer.get8(0));
		assertEquals(2, requests.get());
	}

	/**
	 * Drains b without waiting and counts what was queued.
	 */
	private static int countQueued(Bus b) {
		int n = 0;
		while (b.read(0) != null) n++;
		return n;
	}
}
