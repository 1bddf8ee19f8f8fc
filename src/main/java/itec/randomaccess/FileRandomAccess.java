/*
 * Wraps a RandomAccessFile that handle() opens on the first read, write or setLength and that
 * close releases; the next use opens it again. Every read and write seeks first, so the handle's
 * own pointer carries nothing between calls.
 */
package itec.randomaccess;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file, opened on first use: read-only if the file exists and may not be written, otherwise for
 * reading and writing (which creates it).
 */
public class FileRandomAccess implements RandomAccess {
	private File file;
	private RandomAccessFile handle;

	public FileRandomAccess(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Closes the current handle and binds another file; null leaves none bound.
	 */
	public void setFile(File file) throws IOException {
		close();
		this.file = file;
	}

	private RandomAccessFile handle() throws IOException {
		if (handle == null) {
			if (file == null) throw new IOException("No file bound.");
			// The mode is chosen at opening, so the handle keeps it until close even if the file's
			// permissions change.
			handle = new RandomAccessFile(file, isReadOnly() ? "r" : "rw");
		}
		return handle;
	}

	public long size() throws IOException {
		// Without an open handle, the length comes from the file itself, and File.length gives 0
		// for a missing file, so asking the size creates nothing.
		return handle != null ? handle.length() : file == null ? 0 : file.length();
	}

	public boolean isReadOnly() {
		return file != null && file.exists() && !file.canWrite();
	}

	public String getDescription() {
		return "file:" + file;
	}

	public RandomAccess getBase() {
		return this;
	}

	public FileRandomAccess clone() {
		// The copy shares only the File and opens its own handle.
		return new FileRandomAccess(file);
	}

	public void close() throws IOException {
		if (handle != null) {
			RandomAccessFile h = handle;
			// The field is cleared before closing, so even a failing close leaves the next use to
			// open a fresh handle.
			handle = null;
			h.close();
		}
	}

	public int read(long pos, byte[] b, int off, int len) throws IOException {
		RandomAccessFile h = handle();
		h.seek(pos);
		// May return fewer than len bytes, or -1 at the end, as RandomAccessFile.read does.
		return h.read(b, off, len);
	}

	public void write(long pos, byte[] b, int off, int len) throws IOException {
		RandomAccessFile h = handle();
		h.seek(pos);
		h.write(b, off, len);
	}

	public void setLength(long length) throws IOException {
		handle().setLength(length);
	}

	/**
	 * RandomAccessFile writes straight through, so nothing is held back.
	 */
	public void flush() {
	}
}
