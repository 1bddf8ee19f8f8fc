/*
 * The constructor cuts the whole block into slices up front. nextChunk hands them out in order and
 * returns null once all are gone, while iterator covers only the slices not yet handed out.
 */
package com.torriza.vei.util.mem;

import itec.util.mem.ContiguousMemory;
import itec.util.mem.MemoryChunk;
import itec.util.mem.MemoryReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Hands out a block of memory in slices of at most a given size, lowest address first.
 */
public class ContiguousMemoryChunkingReader implements MemoryReader {

	private final List<MemoryChunk> slices = new ArrayList<MemoryChunk>();
	private int next;

	public ContiguousMemoryChunkingReader(ContiguousMemory memory, int maxChunk) {
		if (maxChunk <= 0) {
			throw new IllegalArgumentException("Chunk size must be positive: " + maxChunk);
		}
		byte[] data = memory.getData();
		// With a size of 10 and maxChunk 4, the slices are 4, 4 and 2 bytes long, starting at the
		// address plus 0, 4 and 8. An empty block gives no slices. Each slice holds its own copy
		// of the bytes.
		for (int offset = 0; offset < memory.getSize(); offset += maxChunk) {
			int end = Math.min(offset + maxChunk, memory.getSize());
			slices.add(new ContiguousMemory(memory.getAddress() + offset, Arrays.copyOfRange(data, offset, end)));
		}
	}

	public MemoryChunk nextChunk() {
		return next < slices.size() ? slices.get(next++) : null;
	}

	/**
	 * The slices not yet handed out.
	 */
	public Iterator<MemoryChunk> iterator() {
		return slices.subList(next, slices.size()).iterator();
	}
}
