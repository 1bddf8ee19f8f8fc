/*
 * readRecords turns nav text into a list of chunks. The reader then hands them out one at a time,
 * keeping its position in next. nextChunk advances that position. iterator starts from it, and
 * getChunkCount ignores it.
 */
package com.torriza.vei.util;

import itec.util.Hex;
import itec.util.mem.ContiguousMemory;
import itec.util.mem.MemoryChunk;
import itec.util.mem.MemoryReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands out the records of a nav file, the programming requests of a flash as the module maker
 * gives them. A nav file is text, one record a line in hex digits: four bytes of address (big
 * endian), the request's command, then the request's bytes. Each record is one chunk, at its
 * address, whose data is the whole record.
 */
public class MemoryNavFileReader implements MemoryReader {

	/**
	 * The records of the text, or null when it is not a nav file.
	 */
	protected static List<MemoryChunk> readRecords(String text) {
		List<MemoryChunk> records = new ArrayList<MemoryChunk>();
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			// Ten digits is the shortest record: four address bytes plus the command byte. A
			// shorter line, an odd digit count or any non-hex character rejects the whole text.
			if ((line.length() < 10) || (line.length() % 2 != 0) || !line.matches("[0-9A-Fa-f]+")) {
				return null;
			}
			byte[] record = Hex.decodeBytes(line);
			records.add(new ContiguousMemory(Hex.decode(line.substring(0, 8), 0), record));
		}
		// Text made up only of blank lines is not treated as a nav file.
		return records.isEmpty() ? null : records;
	}

	private final List<MemoryChunk> chunks;
	private int next;

	protected MemoryNavFileReader(List<MemoryChunk> chunks) {
		this.chunks = chunks;
	}

	/**
	 * All the chunks, those already handed out included.
	 */
	public int getChunkCount() {
		return chunks.size();
	}

	public MemoryChunk nextChunk() {
		return next < chunks.size() ? chunks.get(next++) : null;
	}

	/**
	 * The chunks not yet handed out.
	 */
	public Iterator<MemoryChunk> iterator() {
		return chunks.subList(next, chunks.size()).iterator();
	}
}
