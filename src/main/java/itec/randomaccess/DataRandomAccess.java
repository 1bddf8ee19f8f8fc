/*
 * Adds a stream cursor to RandomAccess: every read and write starts at getPosition and moves it on
 * by the bytes moved.
 */
package itec.randomaccess;

import java.io.IOException;

/**
 * A RandomAccess read and written like a stream from a current position. Numbers are big-endian,
 * as in java.io.DataInput.
 */
public interface DataRandomAccess extends RandomAccess {
	int readInt() throws IOException;

	long readLong() throws IOException;

	/**
	 * Throws EOFException when fewer than len bytes are left.
	 */
	void readFully(byte[] b, int off, int len) throws IOException;

	void write(byte[] b, int off, int len) throws IOException;

	void writeInt(int v) throws IOException;

	void writeLong(long v) throws IOException;

	/**
	 * The position may lie past the end, but a read from there throws EOFException.
	 */
	void setPosition(long position);

	long getPosition();
}
