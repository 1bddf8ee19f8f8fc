/*
 * Stores longs in an array of 16 slots that doubles when full; toLongArray copies out only the
 * added values, so later adds leave that copy unchanged.
 */
package itec.util;

import java.util.Arrays;

/**
 * A growing list of longs without boxing.
 */
public class LongList {
	/**
	 * Iterates over longs without boxing.
	 */
	public interface LongIterator {
		boolean hasNext();

		long next();
	}

	private long[] data = new long[16];
	private int size;

	public void add(long v) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = v;
	}

	public long[] toLongArray() {
		return Arrays.copyOf(data, size);
	}
}
