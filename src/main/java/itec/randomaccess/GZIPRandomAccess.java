/*
 * Unpacks the whole content into a BufferRandomAccess on first use and serves every read and write
 * from it. dirty records a change, so flush packs the buffer anew and overwrites the layer below.
 * close drops the buffer, so the next use unpacks again.
 */
package itec.randomaccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps the layer below as one GZIP stream. The bytes are unpacked into memory on first use and
 * packed back whole by flush and close.
 */
public class GZIPRandomAccess extends RandomAccessLayer {
	private BufferRandomAccess data;
	private boolean dirty;

	public GZIPRandomAccess(RandomAccess ra) {
		super(ra);
	}

	/**
	 * An empty base is an empty stream; anything else not in GZIP format throws ZipException.
	 */
	private BufferRandomAccess data() throws IOException {
		if (data == null) {
			// The packed size is cast to int, so the base must fit in one array.
			byte[] packed = new byte[(int) ra.size()];
			readFully(ra, 0, packed, 0, packed.length);
			// For an empty base, the empty array itself becomes the buffer.
			data = new BufferRandomAccess(packed.length == 0 ? packed
					: new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes());
		}
		return data;
	}

	@Override
	public long size() throws IOException {
		return data().size();
	}

	@Override
	public int read(long pos, byte[] b, int off, int len) throws IOException {
		return data().read(pos, b, off, len);
	}

	@Override
	public void write(long pos, byte[] b, int off, int len) throws IOException {
		if (isReadOnly()) throw new IOException("Read only: " + getDescription());
		data().write(pos, b, off, len);
		dirty = true;
	}

	@Override
	public void setLength(long length) throws IOException {
		if (isReadOnly()) throw new IOException("Read only: " + getDescription());
		data().setLength(length);
		dirty = true;
	}

	@Override
	public void flush() throws IOException {
		if (dirty) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
				// flush only gets here after write or setLength, and both of them loaded data.
				out.write(data.toByteArray());
			}
			ra.write(0, packed.toByteArray(), 0, packed.size());
			// Cuts off the tail of a longer stream written before, which would otherwise follow
			// the new one.
			ra.setLength(packed.size());
			dirty = false;
		}
		// Passed down even when nothing changed, so the layers below push out what they hold.
		ra.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		data = null;
		ra.close();
	}

	@Override
	public GZIPRandomAccess clone() {
		return new GZIPRandomAccess(ra.clone());
	}
}
