/*
 * Serves reads and writes from whole pages. page() loads a page via readPage and first evicts the
 * least recently used one; copy() splits a range across pages. flush writes each changed page with
 * writePage before storeSize sets the length below. Subclasses change the format below by
 * overriding loadSize, readPage, writePage and storeSize.
 */
package itec.randomaccess;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds up to a number of pages of the layer below in memory. The least recently used page goes
 * first, and changed pages are written back when they go, on flush and on close. Bytes past the
 * end read as zeros.
 */
public class CachedRandomAccess extends RandomAccessLayer {
	protected final int pages;
	protected final int pageSize;
	/**
	 * The length seen above this layer; -1 until first loaded.
	 */
	protected long size = -1;
	private boolean dirty;
	/**
	 * Access order (true) makes iteration start at the least recently used page, which page()
	 * evicts.
	 */
	private final LinkedHashMap<Long, byte[]> cache = new LinkedHashMap<Long, byte[]>(16, 0.75f, true);
	/**
	 * Page numbers changed since the last flush or eviction; only these are written back.
	 */
	private final Set<Long> changed = new HashSet<Long>();

	public CachedRandomAccess(RandomAccess ra, int pages, int pageSize) {
		super(ra);
		this.pages = Math.max(1, pages);
		this.pageSize = pageSize;
	}

	@Override
	public CachedRandomAccess clone() {
		// The copy starts with an empty cache and its length not yet loaded.
		return new CachedRandomAccess(ra.clone(), pages, pageSize);
	}

	/**
	 * Reads the length of the bytes below.
	 */
	protected long loadSize() throws IOException {
		return ra.size();
	}

	/**
	 * Fills b with page no. from below; what lies past the end is left as it is.
	 */
	protected void readPage(long no, byte[] b) throws IOException {
		long pos = no * pageSize;
		// Reads only the part of the page that lies before the end below. For example, pageSize
		// 512 and 700 bytes below give 188 bytes for page 1.
		readFully(ra, pos, b, 0, (int) Math.max(0, Math.min(pageSize, ra.size() - pos)));
	}

	/**
	 * Writes page no. below, up to the current length.
	 */
	protected void writePage(long no, byte[] b) throws IOException {
		long pos = no * pageSize;
		// For example, size 1000 and pageSize 512 write 488 bytes of page 1; a page wholly past
		// the end writes nothing.
		int n = (int) Math.min(pageSize, size - pos);
		if (n > 0) ra.write(pos, b, 0, n);
	}

	/**
	 * Makes the bytes below as long as this layer, after the pages were written.
	 */
	protected void storeSize() throws IOException {
		if (ra.size() != size) ra.setLength(size);
	}

	@Override
	public long size() throws IOException {
		if (size < 0) size = loadSize();
		return size;
	}

	private byte[] page(long no) throws IOException {
		byte[] p = cache.get(no);
		if (p == null) {
			if (cache.size() >= pages) {
				Iterator<Map.Entry<Long, byte[]>> eldest = cache.entrySet().iterator();
				Map.Entry<Long, byte[]> e = eldest.next();
				if (changed.remove(e.getKey())) writePage(e.getKey(), e.getValue());
				eldest.remove();
			}
			p = new byte[pageSize];
			readPage(no, p);
			long valid = size() - no * pageSize;
			// Bytes past the length are cleared, so stale data from below reads as zeros. For
			// example, with size 1000, page 1 keeps 488 bytes and zeroes 488 to 511.
			if (valid < pageSize) Arrays.fill(p, (int) Math.max(0, valid), pageSize, (byte) 0);
			cache.put(no, p);
		}
		return p;
	}

	/**
	 * Copies len bytes between b and the pages from pos on, into the pages when write is set.
	 */
	private void copy(long pos, byte[] b, int off, int len, boolean write) throws IOException {
		for (int done = 0; done < len;) {
			long at = pos + done;
			// For example, pos 500, len 30 and pageSize 512 move 12 bytes on page 0 at 500, then
			// 18 on page 1 at 0.
			int in = (int) (at % pageSize);
			int n = Math.min(len - done, pageSize - in);
			byte[] p = page(at / pageSize);
			if (write) {
				System.arraycopy(b, off + done, p, in, n);
				changed.add(at / pageSize);
			} else {
				System.arraycopy(p, in, b, off + done, n);
			}
			done += n;
		}
	}

	@Override
	public int read(long pos, byte[] b, int off, int len) throws IOException {
		if (pos >= size()) return -1;
		int n = (int) Math.min(len, size - pos);
		copy(pos, b, off, n, false);
		return n;
	}

	@Override
	public void write(long pos, byte[] b, int off, int len) throws IOException {
		if (isReadOnly()) throw new IOException("Read only: " + getDescription());
		copy(pos, b, off, len, true);
		// The length grows only when the write ends past it.
		size = Math.max(size, pos + len);
		dirty = true;
	}

	@Override
	public void setLength(long length) throws IOException {
		if (isReadOnly()) throw new IOException("Read only: " + getDescription());
		// Changed pages are written and the cache dropped first, so no page cached under the old
		// length survives.
		flush();
		cache.clear();
		size = length;
		storeSize();
	}

	@Override
	public void flush() throws IOException {
		if (dirty) {
			// Every changed page is still cached, because eviction writes a page and drops it from
			// changed as it leaves.
			for (Long no : changed) writePage(no, cache.get(no));
			changed.clear();
			storeSize();
			dirty = false;
		}
		ra.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		cache.clear();
		// The length is forgotten, so the next use loads it from below again.
		size = -1;
		ra.close();
	}
}
