/*
 * Forwards each RandomAccess call to ra, the layer below, so a subclass overrides only what it
 * changes. readFully gives every layer an exact read built on reads that may return fewer bytes.
 */
package itec.randomaccess;

import java.io.EOFException;
import java.io.IOException;

/**
 * A layer over another RandomAccess; every call goes down unless the layer changes it.
 */
abstract class RandomAccessLayer implements RandomAccess {
	protected final RandomAccess ra;

	RandomAccessLayer(RandomAccess ra) {
		this.ra = ra;
	}

	public long size() throws IOException {
		return ra.size();
	}

	public boolean isReadOnly() {
		return ra.isReadOnly();
	}

	public String getDescription() {
		// For example, a read-only guard over a file describes itself as
		// ReadOnlyRandomAccess:file: followed by the file.
		return getClass().getSimpleName() + ":" + ra.getDescription();
	}

	public RandomAccess getBase() {
		// Each layer asks the one below, so the chain ends at the RandomAccess whose getBase
		// returns itself.
		return ra.getBase();
	}

	public abstract RandomAccess clone();

	public void close() throws IOException {
		ra.close();
	}

	public int read(long pos, byte[] b, int off, int len) throws IOException {
		return ra.read(pos, b, off, len);
	}

	public void write(long pos, byte[] b, int off, int len) throws IOException {
		ra.write(pos, b, off, len);
	}

	public void setLength(long length) throws IOException {
		ra.setLength(length);
	}

	public void flush() throws IOException {
		ra.flush();
	}

	/**
	 * Reads exactly len bytes at pos, or throws EOFException.
	 */
	static void readFully(RandomAccess ra, long pos, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			// A short read is fine: asking 100 and getting 60 reads the other 40 at pos + 60 on
			// the next pass.
			int n = ra.read(pos, b, off, len);
			// read gives -1 at or past the end, so a store shorter than pos + len ends the loop
			// here.
			if (n < 0) throw new EOFException("End of " + ra.getDescription() + " at " + pos);
			pos += n;
			off += n;
			len -= n;
		}
	}
}
