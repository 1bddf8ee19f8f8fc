/*
 * Keeps bytes in an array that may be longer than size, and only the first size bytes count. write
 * grows the array through setLength, and read stops at size, so the spare tail stays hidden.
 */
package itec.randomaccess;

import java.util.Arrays;

/**
 * Bytes in memory that grow as they are written.
 */
public class BufferRandomAccess implements RandomAccess {
	private byte[] buf;
	private int size;

	public BufferRandomAccess(byte[] data) {
		// The given array is used without a copy, so its owner sees later writes until a growth
		// replaces it.
		buf = data;
		size = data.length;
	}

	byte[] toByteArray() {
		// Only the first size bytes are copied.
		return Arrays.copyOf(buf, size);
	}

	public long size() {
		return size;
	}

	public boolean isReadOnly() {
		return false;
	}

	public String getDescription() {
		return "buffer:" + size + " bytes";
	}

	public RandomAccess getBase() {
		return this;
	}

	public BufferRandomAccess clone() {
		return new BufferRandomAccess(toByteArray());
	}

	/**
	 * The bytes stay in memory.
	 */
	public void close() {
	}

	public int read(long pos, byte[] b, int off, int len) {
		// At or past size, the result is -1; otherwise the read is cut to what is left. For
		// example, asking 10 bytes at 95 of 100 gives 5.
		if (pos >= size) return -1;
		int n = (int) Math.min(len, size - pos);
		System.arraycopy(buf, (int) pos, b, off, n);
		return n;
	}

	public void write(long pos, byte[] b, int off, int len) {
		int end = (int) pos + len;
		if (end > size) setLength(end);
		System.arraycopy(b, off, buf, (int) pos, len);
	}

	/**
	 * Bytes past a shorter length are zeroed, so growing again reads zeros.
	 */
	public void setLength(long length) {
		int n = (int) length;
		// Growth at least doubles the array: 100 bytes growing to 150 get a 200-byte array, so
		// repeated appends copy seldom.
		if (n > buf.length) buf = Arrays.copyOf(buf, Math.max(n, buf.length * 2));
		// The array keeps its old bytes between size and its end, so they must be cleared here.
		if (n < size) Arrays.fill(buf, n, size, (byte) 0);
		size = n;
	}

	public void flush() {
	}
}
