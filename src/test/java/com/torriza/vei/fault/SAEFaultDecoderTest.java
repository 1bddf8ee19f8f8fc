/*
 * Feeds DM1, DM2 and DM28 packets to SAEFaultDecoder and checks the decoded faults, lamps and
 * texts, and the status that each message type gives.
 */
package com.torriza.vei.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.vehicle.elec.SFault.FaultStatus;

import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;

import java.util.List;

import org.junit.Test;

public class SAEFaultDecoderTest {

	private static Packet dm(int pgn, int sa, int... data) {
		// Each packet goes to the global address 0xFF from the source address given.
		return PacketImpl.newPacket(Protocol.J1939, pgn, sa, 0xFF, 6, data);
	}

	@SuppressWarnings("unchecked")
	private static List<J1939Fault> faults(Packet p) {
		return (List<J1939Fault>) new SAEFaultDecoder().getFaults(p);
	}

	@Test
	public void dm1Dm2AndDm28BecomeFaultsWithStatusLampsAndTexts() {
		// DM1 from the exhaust emission controller: amber lamp, SPN 3482 FMI 4, seen twice
		Packet dm1 = dm(0xFECA, 61, 0x04, 0xFF, 0x9A, 0x0D, 0x04, 0x02, 0xFF, 0xFF);
		// Bytes 0 and 1 hold the lamp status: 0x04 sets the amber lamp bits to 01 and leaves the
		// MIL bits at 00. The code 0x9A, 0x0D, 0x04, 0x02 gives SPN 0x0D9A = 3482, FMI 4 from the
		// low five bits of 0x04, and an occurrence count of 2.
		List<J1939Fault> active = faults(dm1);
		assertEquals(1, active.size());
		J1939Fault f = active.get(0);
		assertEquals(3482, f.getSpnId());
		assertEquals(4, f.getFmi());
		assertEquals(2, f.getOccurrenceCount());
		assertTrue(f.isAmberLamp());
		assertFalse(f.isMilLamp());
		assertEquals("Exhaust emission controller: fuel enable actuator circuit shorted to ground", f.getMessage());
		assertEquals(FaultStatus.ACTIVE, SAEFaultDecoder.getFaultStatus(dm1));

		// DM2 with two codes: SPN 110 FMI 0 and SPN 100 FMI 1
		Packet dm2 = dm(0xFECB, 0x00, 0x00, 0xFF, 0x6E, 0x00, 0x00, 0x01, 0x64, 0x00, 0x01, 0x03);
		// Each four-byte code after the lamp bytes is one fault, in the order sent: 0x6E = 110
		// with FMI 0, then 0x64 = 100 with FMI 1 and a count of 3.
		List<J1939Fault> previous = faults(dm2);
		assertEquals(2, previous.size());
		assertEquals("Engine coolant temperature too high", previous.get(0).getMessage());
		assertEquals("Engine oil pressure low", previous.get(1).getMessage());
		assertEquals(FaultStatus.PREVIOUSLY_ACTIVE, SAEFaultDecoder.getFaultStatus(dm2));

		// DM28: SPN 111 FMI 1; the SPN's name comes from signals.xml
		Packet dm28 = dm(0xFD80, 0x00, 0x00, 0xFF, 0x6F, 0x00, 0x01, 0x01, 0xFF, 0xFF);
		// The code 0x6F, 0x00, 0x01 gives SPN 111 with FMI 1.
		J1939Fault permanent = faults(dm28).get(0);
		assertEquals("Engine coolant level low", permanent.getMessage());
		assertEquals("Engine Coolant Level", permanent.getSpn().getName());
		assertEquals(FaultStatus.PERMANENT_ERASED, SAEFaultDecoder.getFaultStatus(dm28));

		// a code without texts
		assertEquals("Unknown SPN 222", faults(dm(0xFECA, 0x00, 0x00, 0xFF, 0xDE, 0x00, 0x02, 0x01, 0xFF, 0xFF)).get(0).getMessage());
	}
}
