/*
 * Blocks write and setLength with an IOException and reports itself read-only; reads, flush and
 * close pass down unchanged.
 */
package itec.randomaccess;

import java.io.IOException;

/**
 * Refuses every write to the layers below.
 */
public class ReadOnlyRandomAccess extends RandomAccessLayer {
	public ReadOnlyRandomAccess(RandomAccess ra) {
		super(ra);
	}

	@Override
	public boolean isReadOnly() {
		// CachedRandomAccess and GZIPRandomAccess above check this, through the layer chain,
		// before writing.
		return true;
	}

	@Override
	public ReadOnlyRandomAccess clone() {
		return new ReadOnlyRandomAccess(ra.clone());
	}

	@Override
	public void write(long pos, byte[] b, int off, int len) throws IOException {
		throw new IOException("Read only: " + getDescription());
	}

	@Override
	public void setLength(long length) throws IOException {
		throw new IOException("Read only: " + getDescription());
	}
}
