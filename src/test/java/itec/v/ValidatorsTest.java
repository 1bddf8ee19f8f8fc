/*
 * Builds a ValueInfo around each validator and value type and decodes bytes at a bit offset into
 * display text. It then encodes the raw value again, compares only the bytes the value covers, and
 * checks text-to-raw parsing and which values are refused.
 */
package itec.v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torriza.vei.vehicle.uom.IValueInfo.ValueType;
import com.torriza.vei.vehicle.uom.MarshalException;

import org.junit.Test;

/**
 * Raw bytes from a packet to display text and back, and values the validators refuse.
 */
public class ValidatorsTest {

	private static ValueInfo info(Validator<?, ?> validator, ValueType type) {
		ValueInfo vi = new ValueInfo();
		vi.setValidator(validator);
		vi.setConfigType(type);
		return vi;
	}

	/** Decodes the value at bitOffset, checks its text, writes it back and compares the bytes. */
	private static void roundTrip(ValueInfo vi, byte[] packet, int bitOffset, String text) throws MarshalException {
		Object raw = vi.unmarshalRaw(packet, bitOffset);
		assertEquals(text, vi.rawToDisplayString(raw));
		byte[] out = new byte[packet.length];
		vi.marshalRaw(raw, out, bitOffset);
		// The compared range starts at the offset's byte and spans the marshal length rounded up
		// to whole bytes; offset 8 with 16 bits covers bytes 1 and 2.
		int from = bitOffset / 8, to = from + (vi.marshalLength(raw) + 7) / 8;
		for (int i = from; i < to; i++) {
			assertEquals("byte " + i, packet[i], out[i]);
		}
	}

	private static void refused(ValueInfo vi, Object raw) {
		try {
			vi.marshalRaw(raw, new byte[8], 0);
			fail(raw + " was written");
		} catch (MarshalException expected) {
		}
	}

	@Test
	public void rangeScalesAndRefusesOutOfRange() throws Exception {
		RangeValidator rv = new RangeValidator();
		rv.setResolution(0.125);
		rv.setMin(0);
		rv.setMax(8031.875);
		ValueInfo vi = info(rv, ValueType.U16);
		// Bytes 1 and 2 are 0x40 0x1F, read low byte first as 8000; 8000 times 0.125 is 1000.00.
		// 70000 lies above both 65535 and the maximum raw value 64255.
		roundTrip(vi, new byte[] { (byte) 0xFF, 0x40, 0x1F, (byte) 0xFF }, 8, "1000.00");
		assertEquals("1000.00", vi.rawToDisplayString(Integer.valueOf(8000)));
		assertEquals(Long.valueOf(8000), rv.displayToRaw(1000.0));
		assertFalse(rv.isValidDisplayValue(8100.0));
		refused(vi, 70000L);

		RangeValidator temp = new RangeValidator();
		temp.setOffset(-40);
		// 0xF6 as S8 is -10, and the offset -40 makes it -50.
		roundTrip(info(temp, ValueType.S8), new byte[] { (byte) 0xF6 }, 0, "-50");
	}

	@Test
	public void listNamesValues() throws Exception {
		ListValidator lv = new ListValidator();
		lv.addValidator(new ValueValidator(0L, "Pass"));
		lv.addValidator(new ValueValidator(1L, "Fail"));
		// Byte 1 holds 1, shown as Fail; parsing pass ignores case.
		roundTrip(info(lv, ValueType.U8), new byte[] { 0, 1 }, 8, "Fail");
		assertEquals(Long.valueOf(0), lv.displayToRaw("pass"));
		assertFalse(lv.isValidDisplayValue("Maybe"));
	}

	@Test
	public void stringIsPaddedAndLengthChecked() throws Exception {
		StringValidator sv = new StringValidator();
		sv.setLength(6);
		sv.setPadding(StringValidator.PaddingType.LEFT_SPACE);
		ValueInfo vi = info(sv, ValueType.CHAR);
		byte[] buf = new byte[8];
		vi.marshalRaw("AB", buf, 16);
		// Length 6 with left space padding puts four spaces before AB in bytes 2 to 7, and
		// decoding drops them again.
		assertArrayEquals("    AB".getBytes(), java.util.Arrays.copyOfRange(buf, 2, 8));
		roundTrip(vi, buf, 16, "AB");
		assertFalse(sv.isValidDisplayValue("1234567"));
		refused(vi, "1234567");
		refused(vi, 5L);
	}

	@Test
	public void booleanAndElapsedTime() throws Exception {
		ValueInfo flag = info(new BooleanValidator(), ValueType.U8);
		roundTrip(flag, new byte[] { 1 }, 0, "true");
		assertEquals(Boolean.FALSE, flag.rawToBoolean(0L));

		ElapsedTimeValidator et = new ElapsedTimeValidator();
		// 0x0E8D is 3725 seconds, that is 1 hour, 2 minutes and 5 seconds; 60 minutes is not
		// accepted and gives null.
		roundTrip(info(et, ValueType.U32), new byte[] { (byte) 0x8D, 0x0E, 0, 0 }, 0, "1:02:05");
		assertEquals(Long.valueOf(3725), et.displayToRaw("1:02:05"));
		assertNull(et.displayToRaw("1:60:00"));
		assertFalse(et.isValidDisplayValue("one hour"));
	}

	@Test
	public void hexAndBcdFieldsAtByteOffsets() throws Exception {
		HexValidator hex = new HexValidator();
		hex.setLength(3);
		// Length counts bytes: three bytes from byte 1 print as six hex digits, and hexify pads a
		// shorter array with zero bytes on the left.
		roundTrip(info(hex, ValueType.U32), new byte[] { 0, 0x1F, (byte) 0xA0, 0x07 }, 8, "1FA007");
		assertEquals("00001F", HexValidator.hexify(new byte[] { 0x1F }, 3));

		BCDValidator bcd = new BCDValidator();
		bcd.setLength(4);
		ValueInfo bcdInfo = info(bcd, ValueType.U32);
		byte[] buf = new byte[6];
		bcdInfo.marshalRaw(1234L, buf, 16);
		// Four bytes from byte 2 hold eight BCD digits, so 1234 lands in the last two bytes, and
		// the nine digits of 123456789 do not fit.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x12, 0x34 }, buf);
		roundTrip(bcdInfo, buf, 16, "1234");
		refused(bcdInfo, 123456789L);

		BCDStringValidator bcds = new BCDStringValidator();
		bcds.setLength(2);
		// Each byte holds two decimal digits, so 0x20 0x24 reads as 2024.
		roundTrip(info(bcds, ValueType.U16), new byte[] { 0x20, 0x24 }, 0, "2024");
	}
}
