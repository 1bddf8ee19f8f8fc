/*
 * Runs the P1090 and NP600 flashers against a module simulated on an in-memory packet bus.
 * startModule must run before a flasher is built: it creates the converter at address 0x00 and a
 * daemon thread. That thread passes every request to answer, which logs its service id into
 * requests and sends back a canned positive or negative reply. The tests then compare the logged
 * order of service ids, the bytes that arrived in transfer requests, the last key request or the
 * code of the thrown error. stopModule ends the thread after each test.
 */
package com.torriza.vei.gordon.mwm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.Flasher.ProgrammingException;

import itec.util.ProgressListener;
import itec.util.adapter.J1939toISO15765BusConverter;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketBus;
import itec.util.adapter.PacketImpl;
import itec.util.mem.IntelHexMemoryReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** The KWP2000 flashers against the module's side played on an in-memory bus. */
@SuppressWarnings("deprecation")
public class KWP2kFlasherTest {
	/** 40 bytes, 0 to 39, at 0x8000 (the CODE area). */
	private static final String CALIBRATION = ":10800000000102030405060708090A0B0C0D0E0FF8\n"
			+ ":10801000101112131415161718191A1B1C1D1E1FE8\n" + ":0880200020212223242526273C\n" + ":00000001FF\n";

	private final PacketBus bus = PacketBus.newInstance();
	/**
	 * Service ids as two-digit hex strings, in the order the module received them; the tests join
	 * them with spaces.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Collects the payload of every 0x36 request after its service id, so that it can be compared
	 * with the image.
	 */
	private final ByteArrayOutputStream transferred = new ByteArrayOutputStream();
	private J1939toISO15765BusConverter module;
	/**
	 * The service id the module refuses with code 0x42; -1 matches no id, because ids are masked
	 * to 0..255.
	 */
	private volatile int refuse = -1;
	/**
	 * The whole of the last 0x27 request, so the key bytes can be checked.
	 */
	private volatile byte[] lastKey;

	/**
	 * A listener that ignores progress and never cancels.
	 */
	private static final ProgressListener PL = new ProgressListener() {
		public void setRange(double min, double max) {
		}

		public void setProgress(String taskName, double progress) {
		}

		public boolean isCanceled() {
			return false;
		}
	};

	/** The module at 0x00 answering the tool at the address given. */
	private void startModule(final int tool) {
		// Messages between the tool address and 0x00 go through the converter; the loop reads with
		// a 100 ms timeout, so it sees stopModule clear the running flag within about that time.
		module = new J1939toISO15765BusConverter(bus, tool, 0x00);
		Thread t = new Thread() {
			public void run() {
				while (module.isRunning()) {
					Packet p = module.read(100);
					if (p != null) {
						answer(p.getData(), tool);
					}
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if stopModule is never reached.
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stopModule() {
		if (module != null)
			module.setRunning(false);
	}

	private void answer(byte[] r, int tool) {
		// The byte is masked so that ids of 0x80 and above compare as unsigned with refuse and the
		// constants.
		int sid = r[0] & 0xFF;
		requests.add(String.format("%02X", sid));
		if (sid == 0x27) {
			lastKey = r;
		}
		byte[] a;
		if (sid == refuse) {
			// A negative reply: 0x7F, the refused id, then the code 0x42.
			a = new byte[] { 0x7F, r[0], 0x42 };
		}
		else if (sid == 0x27) { // odd: seed asked for, even: key given
			// An odd sub-function such as 0x01 gets the seed 12 34 56 78; an even one such as 0x02
			// gets only 67 02.
			a = r[1] % 2 == 1 ? new byte[] { 0x67, r[1], 0x12, 0x34, 0x56, 0x78 } : new byte[] { 0x67, r[1] };
		}
		else if (sid == 0x34) {
			a = new byte[] { 0x74, 0x21 };
		}
		else {
			if (sid == 0x36) {
				transferred.write(r, 1, r.length - 1);
			}
			// A positive reply is the id plus 0x40, with the second request byte echoed; 0x31 0x01
			// is answered 71 01, while a 0x36 gets only 76.
			a = r.length > 1 && sid != 0x36 ? new byte[] { (byte) (sid + 0x40), r[1] } : new byte[] { (byte) (sid + 0x40) };
		}
		module.send(PacketImpl.newKWP2000(false, 0x00, tool, 0L, a));
	}

	private P1090Flasher p1090() {
		startModule(0xFA);
		// sleep is overridden with a no-op, so the flasher's waits do not slow the test.
		return new P1090Flasher(bus, DEngine.findDEngine(DEngine.ModuleType.P1090)) {
			@Override
			protected void sleep(int ms) {
			}
		};
	}

	private static byte[] image() {
		byte[] image = new byte[40];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		return image;
	}

	@Test
	public void p1090ProgramsAnIntelHexCalibrationInOrder() throws Exception {
		p1090().program(PL, new IntelHexMemoryReader(CALIBRATION));
		// Ids from the session request onward, as this test expects them.
		String erased = "31 33 31 33 ";
		// The 40-byte image arrives in two 0x36 requests between 0x34 and 0x37.
		assertEquals("27 27 10 " + erased + "31 33 34 36 36 37 31 33 " + erased + erased + "11", String.join(" ", requests));
		assertArrayEquals(image(), transferred.toByteArray());
	}

	@Test
	public void np600ProgramsWithThePasswordAsKey() throws Exception {
		startModule(0xF1);
		NP600Flasher flasher = new NP600Flasher(bus, DEngine.findDEngine(DEngine.ModuleType.MF32), new Callable<byte[]>() {
			public byte[] call() {
				return new byte[] { 9, 8, 7, 6 };
			}
		}, Arrays.asList(1, 2));
		flasher.program(PL, new IntelHexMemoryReader(CALIBRATION));
		assertEquals("10 27 27 31 34 36 36 37 11", String.join(" ", requests));
		// The key request is sub-function 0x02 followed by the four bytes the Callable returns,
		// passed on unchanged.
		assertArrayEquals(new byte[] { 0x27, 0x02, 9, 8, 7, 6 }, lastKey);
		assertArrayEquals(image(), transferred.toByteArray());
	}

	@Test
	public void p1090RefusedDownloadEndsInItsCode() throws Exception {
		// With 0x34 refused, the module answers 7F 34 42, and the flasher's exception must carry
		// 0x42.
		refuse = 0x34;
		try {
			p1090().program(PL, new IntelHexMemoryReader(CALIBRATION));
			fail();
		}
		catch (ProgrammingException e) {
			assertEquals(0x42, e.getCode());
		}
	}
}
