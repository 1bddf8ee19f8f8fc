/*
 * Reads Intel HEX into a sparse memory and checks how records join into contiguous parts. It also
 * writes S-records, refuses a bad checksum, round-trips a sparse memory through encode and decode,
 * and checks the byte order of ContiguousMemory.
 */
package itec.util.mem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

public class MemoryTest {
	/** Two data records at 0x0100 and 0x0110 (contiguous), then one behind an extended linear address of 0x0001. */
	private static final String HEX = ":10010000214601360121470136007EFE09D2190140\n"
			+ ":100110002146017E17C20001FF5F16002148011928\n"
			+ ":020000040001F9\n"
			+ ":0400000001020304F2\n"
			+ ":00000001FF\n";

	@Test
	public void intelHexIntoSparseMemoryAndOutAsSRecords() throws Exception {
		SparseMemory mem = new SparseMemory();
		Memory.copy(new IntelHexMemoryReader(HEX), mem);
		List<ContiguousMemory> parts = mem.getParts();
		// The two records at 0x0100 and 0x0110 join into one part of 32 bytes; the extended
		// address 0x0001 puts the last record at 0x10000.
		assertEquals(2, parts.size());
		assertEquals(0x0100, parts.get(0).getAddress());
		assertEquals(32, parts.get(0).getSize());
		assertEquals(0x10000, parts.get(1).getAddress());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, parts.get(1).getData());

		StringWriter out = new StringWriter();
		SRecordWriter w = new SRecordWriter(out, 1, 16);
		w.encode(0x0100, new byte[] { 0x21, 0x46, 0x01 }, 0);
		// One S1 data record for the three bytes, then a count record giving one record, then the
		// S9 end record.
		assertEquals("S106010021460190\nS5030001FB\nS9030000FC\n", out.toString());
	}

	@Test
	public void badIntelHexChecksumIsRefused() {
		try {
			// Same data as the last data record of HEX, but with checksum F3 instead of F2.
			Memory.copy(new IntelHexMemoryReader(":0400000001020304F3\n"), new SparseMemory());
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Bad checksum (calculated FF) in Record :0400000001020304F3", e.getMessage());
		}
	}

	@Test
	public void sparseMemoryEncodeDecodeRoundTrip() {
		SparseMemory mem = new SparseMemory();
		mem.writeMemory(0x2000, new byte[] { 9, 8, 7 }, 0, 3);
		mem.writeMemory(0x1000, new byte[] { 1, 2 }, 0, 2);
		// Writing at 0x1002 extends the part at 0x1000, so the copy has two parts, listed by
		// address.
		mem.writeMemory(0x1002, new byte[] { 3 }, 0, 1);
		SparseMemory copy = new SparseMemory();
		copy.decode(mem.encode());
		assertEquals(2, copy.getParts().size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, copy.getParts().get(0).getData());
		assertEquals(0x2000, copy.getParts().get(1).getAddress());

		ContiguousMemory c = new ContiguousMemory();
		c.set16(0x10, 0x1234);
		c.set8(0x14, 0xAB);
		assertEquals(0x1234, c.get16(0x10));
		assertEquals(0, c.get8(0x12));
		// Big-endian: 0x1234 at 0x10 puts 0x34 at 0x11, so the four bytes from 0x11 are 34 00 00
		// AB.
		assertEquals(0x340000AB, c.get32(0x11));
	}
}
