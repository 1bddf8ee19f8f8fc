/*
 * Checks that MemoryFileReader takes S-records, Intel HEX and raw bytes, each given as a single
 * contiguous chunk. only asserts that the chunk count is one and that a second nextChunk returns
 * null, then returns the chunk for address and data checks.
 */
package com.torriza.vei.util.mem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import itec.util.mem.MemoryChunk;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MemoryFileReaderTest {

	private static MemoryChunk only(byte[] file) throws Exception {
		MemoryFileReader reader = new MemoryFileReader(new ByteArrayInputStream(file));
		assertEquals(1, reader.getChunkCount());
		MemoryChunk chunk = reader.nextChunk();
		assertNull(reader.nextChunk());
		return chunk;
	}

	@Test
	public void readsSRecordsIntelHexAndBinaryImages() throws Exception {
		// An S2 record with a 24-bit address: four data bytes at 0x010000.
		MemoryChunk s19 = only("S00600004844521B\nS20801000001020304EC\nS804010000FA\n".getBytes());
		assertEquals(0x010000, s19.getAddress());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, s19.getData());

		// an extended segment address of 0x1000 is the base 0x10000
		MemoryChunk hex = only(":020000021000EC\n:02001000AABB89\n:00000001FF\n".getBytes());
		// 0x1000 × 16 = 0x10000, plus the data record's offset 0x0010, gives 0x10010.
		assertEquals(0x10010, hex.getAddress());
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, hex.getData());

		// Three raw bytes, including 0xFF and 0x7F, come back as one 3-byte chunk at address 0.
		MemoryChunk bin = only(new byte[] { 0, -1, 0x7F });
		assertEquals(0, bin.getAddress());
		assertEquals(3, bin.getSize());
	}
}
