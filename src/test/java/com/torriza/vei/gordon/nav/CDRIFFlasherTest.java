/*
 * Tests CDRIFFlasher against a module simulated by a daemon thread on its own clone of an
 * in-memory bus. The thread reads packets with ids TP and PP and hands them to answer. answer logs
 * each command into requests, builds a canned reply with its status in the position that command
 * uses, and sends it back on the same id. A command chosen through refused gets status 11. After
 * the mode command with sub-byte '1', the module also sends a broadcast, as if it had restarted.
 * The tests check the logged command order, the task names passed to the progress listener and the
 * codes of errors.
 */
package com.torriza.vei.gordon.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.util.mem.MemoryFileReader;

import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.mem.ContiguousMemory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** CDRIFFlasher against a module played on an in-memory bus. */
public class CDRIFFlasherTest {
	/**
	 * The two ids the module listens on; packets with any other id are ignored.
	 */
	private static final int PP = 0xFFDD, TP = 0xFFDE;

	private final PacketBus medium = PacketBus.newInstance();
	private final Bus ecm = medium.clone();
	/**
	 * Filled from the module thread and read by the test thread, so it is synchronized.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Receives every task name the flasher reports, in order.
	 */
	private final List<String> progress = new ArrayList<String>();
	private volatile boolean running = true;
	/** The command the module refuses with status 11. */
	private volatile int refused;

	private final ProgressListener pl = new ProgressListener() {
		public void setRange(double min, double max) {
		}

		public void setProgress(String taskName, double p) {
			progress.add(taskName);
		}

		public boolean isCanceled() {
			return false;
		}
	};

	private void startModule() {
		Thread t = new Thread() {
			public void run() {
				while (running) {
					Packet p = ecm.read(100);
					// Only requests on TP or PP are answered, so the module's own replies and its
					// broadcast are never taken as requests.
					if ((p != null) && ((p.getId() == TP) || (p.getId() == PP))) {
						answer(p);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stopModule() {
		running = false;
	}

	private void reply(Packet request, byte[] a) {
		// A reply goes out on the request's id, from 0x00 to 0xF9, at priority 6.
		ecm.send(PacketImpl.newJ1939(false, request.getId(), 0x00, 0xF9, 6, 0L, a));
	}

	private byte status(int cmd) {
		return (byte) (cmd == refused ? 11 : 0);
	}

	private void answer(Packet r) {
		byte[] d = r.getData();
		int cmd = d[0] & 0xFF;
		// A command is logged as its byte and sub-byte in hex, such as 6C30; a transfer is logged
		// as 81: followed by the big-endian 16-bit value at bytes 3 and 4, such as 81:1024.
		requests.add(cmd == 0x81 ? "81:" + r.get16BigEndian(3) : String.format("%02X%02X", cmd, d[1]));
		byte[] a;
		switch (cmd) {
		case 0x6C: // TP mode, status at 3
		case 0x6D: // PP mode, message gap at 2 and status at 3
			// Status is 0 at byte 3, and the last four bytes are 0xFF.
			a = new byte[] { d[0], d[1], 0, 0, -1, -1, -1, -1 };
			break;
		case 0x7E: // identity: status, product id, serial number, final test, tattle tales
			// A 47-byte reply: the first two request bytes echoed, status at 2 and a 12-byte
			// serial number at 15 to 26; all other bytes stay 0.
			a = new byte[47];
			System.arraycopy(d, 0, a, 0, 2);
			a[2] = status(cmd);
			System.arraycopy("SERIAL000042".getBytes(), 0, a, 15, 12);
			break;
		case 0x81: // status after the echoed packet number and length
			// The first five request bytes are echoed, then status 0.
			a = new byte[] { d[0], d[1], d[2], d[3], d[4], 0 };
			break;
		case 0x72: // PP read: status at 4, total tattle tales at 5, value from 7
			a = new byte[] { d[0], d[1], d[2], d[3], 0, 0, 1, 'S', 'N' };
			break;
		case 0x77:
			// The only reply besides identity whose status can be refused; here it is at byte 4.
			a = new byte[] { d[0], d[1], d[2], d[3], status(cmd), 0, 2 };
			break;
		default: // status at 2
			a = new byte[] { d[0], d[1], 0 };
		}
		reply(r, a);
		// '1' is the byte 0x31, which matches the 6C31 logged at the end of programming.
		if ((cmd == 0x6C) && (d[1] == '1')) {
			// the module restarts and is heard again
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
			// Sent 100 ms after the reply, as a broadcast on 0xFECA to 0xFF with eight zero bytes.
			ecm.send(PacketImpl.newJ1939(false, 0xFECA, 0x00, 0xFF, 6, 0L, new byte[8]));
		}
	}

	@Test
	public void programsAnImageInKilobyteTransfers() throws Exception {
		startModule();
		CDRIFFlasher flasher = new CDRIFFlasher(medium.clone(), DEngine.findDEngine(DEngine.ModuleType.EDC17));
		// 2500 bytes at 0x010000: with 1024-byte transfers this gives 1024 + 1024 + 452 = 2500, as
		// in the three 81 entries.
		flasher.program(pl, new ContiguousMemory(0x010000, new byte[2500]).getMemoryReader());
		assertEquals("[6C30, 7E15, 792B, 7B2B, 81:1024, 81:1024, 81:452, 7B31, 7A2B, 6C31, 6E00]", requests.toString());
	}

	@Test
	public void programsANavFileRecordByRecord() throws Exception {
		// Twenty-eight hex zeros that fill the password field of each record.
		String password = "0000" + "00000000" + "0000000000000000";
		String navFile = "00000000792B" + password + "\n" // erase strategy
				+ "000000007B2B" + password + "010000000004\n" // download 4 bytes at 0x010000
				+ "000100008100010004010203040000\n" // transfer packet 1
				+ "000000007B31\n" // end of download
				+ "000000007A2B" + password + "3234303130313030\n"; // logistics
		startModule();
		CDRIFFlasher flasher = new CDRIFFlasher(medium.clone(), DEngine.findDEngine(DEngine.ModuleType.EDC17));
		flasher.program(pl, new MemoryFileReader(new ByteArrayInputStream(navFile.getBytes())));
		// The records are sent as the file gives them: the one transfer carries the record's
		// length 4, and 7242 and 6E00 follow the logistics record without a 6C31.
		assertEquals("[6C30, 7E15, 792B, 7B2B, 81:4, 7B31, 7A2B, 7242, 6E00]", requests.toString());
		assertEquals("[Enter Program Mode, Get Module Identity, Erase Flash ROM, Download Strategy Data, Transfer Data, "
				+ "Download Calibration Data, Program Strategy Logistic Data]", progress.toString());
	}

	@Test
	public void aRefusedIdentityStopsTheFlash() throws Exception {
		// Identity is answered with status 11 at byte 2, and program must throw with that code.
		refused = 0x7E;
		startModule();
		CDRIFFlasher flasher = new CDRIFFlasher(medium.clone(), DEngine.findDEngine(DEngine.ModuleType.EDC17));
		try {
			flasher.program(pl, new ContiguousMemory(0x010000, new byte[16]).getMemoryReader());
			fail();
		}
		catch (ProgrammingException e) {
			assertEquals(11, e.getCode());
		}
	}

	@Test
	public void aRefusedParameterWriteIsReported() throws Exception {
		// A refused write raises no exception here; the refusal shows only as the last task name
		// reported.
		refused = 0x77;
		startModule();
		CDRIFFlasher flasher = new CDRIFFlasher(medium.clone(), DEngine.findDEngine(DEngine.ModuleType.EDC17));
		flasher.writeState(pl, Collections.singletonList(new NavParameter((byte) 12, (byte) 3, new byte[] { 1 }, new byte[2])));
		assertEquals("Error Programming Parameters", progress.get(progress.size() - 1));
	}
}
