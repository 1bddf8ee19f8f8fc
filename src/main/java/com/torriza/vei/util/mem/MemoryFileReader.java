/*
 * read loads the whole stream and tries the nav form first. Otherwise it parses the content as an
 * image and copies it into a SparseMemory, whose parts become the list of chunks the inherited
 * reader hands out. Detection goes by content alone, so content whose every non-blank line is
 * long, even-length hex is taken as a nav file before any other form. Runtime exceptions thrown
 * while parsing come back as an IOException.
 */
package com.torriza.vei.util.mem;

import com.torriza.vei.util.MemoryNavFileReader;

import itec.util.Hex;
import itec.util.mem.ContiguousMemory;
import itec.util.mem.IntelHexMemoryReader;
import itec.util.mem.Memory;
import itec.util.mem.MemoryChunk;
import itec.util.mem.MemoryReader;
import itec.util.mem.RecordMemoryChunk;
import itec.util.mem.RecordMemoryReader;
import itec.util.mem.SparseMemory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a calibration file of any of the forms the flashers take, told apart by its content: a
 * nav file (see MemoryNavFileReader), whose records it hands out as they are; Intel HEX; Motorola
 * S-records; anything else is a binary image from address 0. An image's chunks are its blocks of
 * adjacent bytes, lowest first.
 */
public class MemoryFileReader extends MemoryNavFileReader {

	public MemoryFileReader(InputStream in) throws IOException {
		super(read(in));
	}

	private static List<MemoryChunk> read(InputStream in) throws IOException {
		byte[] bytes = in.readAllBytes();
		// ISO-8859-1 maps each byte to exactly one char, so any content decodes. The raw bytes are
		// still at hand for the binary case.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		List<MemoryChunk> records = readRecords(text);
		if (records != null) {
			return records;
		}
		String start = text.trim();
		MemoryReader image;
		// The test looks at the trimmed start only, so leading blank lines are passed over. For
		// S-records, (?s) lets .* match across line breaks after the S and its digit.
		if (start.startsWith(":")) {
			image = new IntelHexMemoryReader(text);
		}
		else if (start.matches("(?s)S[0-9].*")) {
			image = new SRecordReader(text);
		}
		else {
			image = new ContiguousMemory(0, bytes).getMemoryReader();
		}
		SparseMemory memory = new SparseMemory();
		try {
			Memory.copy(image, memory);
		}
		catch (RuntimeException e) {
			throw new IOException("Bad calibration file: " + e.getMessage(), e);
		}
		return new ArrayList<MemoryChunk>(memory.getParts());
	}

	/**
	 * Motorola S-records: S1, S2 and S3 data records with 16, 24 and 32 bit addresses; the other
	 * records hold no data.
	 */
	private static class SRecordReader extends RecordMemoryReader {

		SRecordReader(String records) {
			super(new StringReader(records));
		}

		@Override
		public MemoryChunk parseLine(String line) {
			line = line.trim();
			// Blank lines, S0 lines and S4 to S9 lines hold no data and give null.
			if ((line.length() < 4) || (line.charAt(0) != 'S') || (line.charAt(1) < '1') || (line.charAt(1) > '3')) {
				return null;
			}
			// S1, S2 and S3 give 2, 3 and 4 address bytes. The count covers the address, data and
			// checksum bytes.
			int addressLength = line.charAt(1) - '0' + 1;
			int count = Hex.decode1(line, 2);
			if (line.length() != 4 + 2 * count) {
				throw new IllegalArgumentException("Bad length in record " + line);
			}
			// The count, address and data bytes and the checksum add up to 0xFF.
			int sum = 0;
			for (int i = 2; i < line.length(); i += 2) {
				sum += Hex.decode1(line, i);
			}
			if ((sum & 0xFF) != 0xFF) {
				throw new IllegalArgumentException("Bad checksum in record " + line);
			}
			RecordMemoryChunk chunk = new RecordMemoryChunk();
			chunk.address = (int) Long.parseLong(line.substring(4, 4 + 2 * addressLength), 16);
			// Take S1040000AA51: the count is 4, and the bytes 04 00 00 AA 51 sum to 0xFF. The
			// address is 0, and 4 - 2 - 1 = 1 data byte, 0xAA.
			chunk.length = count - addressLength - 1;
			Hex.decodeBytes(line, 4 + 2 * addressLength, chunk.length, chunk.data);
			return chunk;
		}
	}
}
