/*
 * Stores ints in an array that starts with 8 slots and doubles when full; get rejects any index at
 * or beyond the number of values added.
 */
package itec.util;

import java.util.Arrays;

/**
 * A growing list of ints without boxing.
 */
public class IntList {
	private int[] data = new int[8];
	private int size;

	public void add(int v) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = v;
	}

	public int get(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException(i + " >= " + size);
		return data[i];
	}

	public int size() {
		return size;
	}
}
