/*
 * Turns positional reads and writes into a stream. Each call works at position below and then
 * moves position on by the bytes done. Numbers pass through one scratch array, so calls on an
 * instance must not overlap.
 */
package itec.randomaccess;

import java.io.IOException;

/**
 * Adds a current position and number reading and writing to any RandomAccess.
 */
public class DataRandomAccessImpl extends RandomAccessLayer implements DataRandomAccess {
	private long position;
	/**
	 * Scratch for one number, big enough for a long.
	 */
	private final byte[] number = new byte[8];

	public DataRandomAccessImpl(RandomAccess ra) {
		super(ra);
	}

	@Override
	public String getDescription() {
		return ra.getDescription();
	}

	@Override
	public DataRandomAccessImpl clone() {
		// The copy starts at position 0.
		return new DataRandomAccessImpl(ra.clone());
	}

	public int readInt() throws IOException {
		return (int) readNumber(4);
	}

	public long readLong() throws IOException {
		return readNumber(8);
	}

	private long readNumber(int bytes) throws IOException {
		readFully(number, 0, bytes);
		long v = 0;
		// For example, bytes 00 00 01 02 give 258. readInt casts the long to int, so four bytes ff
		// ff ff ff come out as -1.
		for (int i = 0; i < bytes; i++) v = (v << 8) | (number[i] & 0xff);
		return v;
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		// position moves only after the whole read, since readFully throws on a short end first.
		readFully(ra, position, b, off, len);
		position += len;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		ra.write(position, b, off, len);
		position += len;
	}

	public void writeInt(int v) throws IOException {
		writeNumber(v, 4);
	}

	public void writeLong(long v) throws IOException {
		writeNumber(v, 8);
	}

	private void writeNumber(long v, int bytes) throws IOException {
		// The lowest byte goes last, so writeInt(258) writes 00 00 01 02.
		for (int i = bytes - 1; i >= 0; i--, v >>>= 8) number[i] = (byte) v;
		write(number, 0, bytes);
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public long getPosition() {
		return position;
	}
}
