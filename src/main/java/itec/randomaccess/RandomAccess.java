/*
 * Defines the byte-addressed store every layer implements. Each layer holds the next RandomAccess,
 * and getBase walks down to the last one. Positions are passed on every call rather than kept as a
 * pointer.
 */
package itec.randomaccess;

import java.io.IOException;

/**
 * Storage addressed by byte position: a file, a buffer, or a layer (cache, compression, encryption,
 * read-only guard) over another RandomAccess. A closed RandomAccess opens again on its next use.
 */
public interface RandomAccess extends Cloneable {
	/**
	 * The current length in bytes.
	 */
	long size() throws IOException;

	boolean isReadOnly();

	String getDescription();

	/**
	 * Returns the innermost layer, the one that holds the bytes.
	 */
	RandomAccess getBase();

	/**
	 * Copies the whole layer chain. The copy has its own file binding and empty caches, and shares
	 * no open handle with this one.
	 */
	RandomAccess clone();

	/**
	 * Writes anything held back and releases the handles.
	 */
	void close() throws IOException;

	/**
	 * Reads up to len bytes at pos and returns how many were read, or -1 at or past the end.
	 */
	int read(long pos, byte[] b, int off, int len) throws IOException;

	/**
	 * Writes len bytes at pos; the implementations here grow the store when pos + len passes the
	 * end.
	 */
	void write(long pos, byte[] b, int off, int len) throws IOException;

	/**
	 * Cuts or extends the store to length bytes.
	 */
	void setLength(long length) throws IOException;

	/**
	 * Passes anything held back down to the base.
	 */
	void flush() throws IOException;
}
