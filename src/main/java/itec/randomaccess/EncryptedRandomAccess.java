/*
 * Stores the cached pages enciphered. loadSize decrypts the header to learn the plain length, and
 * readPage and writePage decipher or encipher one whole page with its page number as IV. storeSize
 * rewrites the header, using -1 as its IV number, and rounds the length below up to whole pages.
 * One Cipher object is re-initialised for every page, so calls on an instance must not overlap.
 */
package itec.randomaccess;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps the layer below encrypted in pages with a block cipher without padding (AES/CBC/NoPadding),
 * and caches the plain pages. The first 16 bytes below are a block holding a marker and the plain
 * length; page n follows at 16 + n * pageSize, enciphered with n as its IV. A wrong key fails on
 * the marker with an IOException.
 */
public class EncryptedRandomAccess extends CachedRandomAccess {
	private static final byte[] MARKER = "DBM-AES1".getBytes(StandardCharsets.US_ASCII);
	private static final int HEADER = 16;
	private final Key key;
	private final Cipher cipher;

	public EncryptedRandomAccess(RandomAccess ra, Key key, Cipher cipher, int pages, int pageSize) {
		super(ra, pages, pageSize);
		// NoPadding takes only whole 16-byte blocks, so a page must be a multiple of 16 bytes.
		if (pageSize <= 0 || pageSize % HEADER != 0)
			throw new IllegalArgumentException("Page size must be a multiple of 16: " + pageSize);
		this.key = key;
		this.cipher = cipher;
	}

	@Override
	public EncryptedRandomAccess clone() {
		try {
			// A fresh Cipher is made because init changes the state of the one this instance
			// holds.
			return new EncryptedRandomAccess(ra.clone(), key, Cipher.getInstance(cipher.getAlgorithm()), pages, pageSize);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected long loadSize() throws IOException {
		// An empty base is a new store with length 0 and no header yet.
		if (ra.size() == 0) return 0;
		byte[] header = new byte[HEADER];
		readFully(ra, 0, header, 0, HEADER);
		header = crypt(Cipher.DECRYPT_MODE, -1, header);
		if (!Arrays.equals(Arrays.copyOf(header, MARKER.length), MARKER))
			throw new IOException("Not encrypted with this key: " + ra.getDescription());
		// Bytes 8 to 15 of the plain header hold the length as a big-endian long.
		return ByteBuffer.wrap(header, MARKER.length, 8).getLong();
	}

	@Override
	protected void readPage(long no, byte[] b) throws IOException {
		long pos = HEADER + no * pageSize;
		// A page past the end below is left as given, and page() then clears it past the length.
		if (pos >= ra.size()) return;
		readFully(ra, pos, b, 0, pageSize);
		System.arraycopy(crypt(Cipher.DECRYPT_MODE, no, b), 0, b, 0, pageSize);
	}

	@Override
	protected void writePage(long no, byte[] b) throws IOException {
		// The whole page is enciphered and written, even the bytes past the length, so the base
		// always holds whole pages.
		ra.write(HEADER + no * pageSize, crypt(Cipher.ENCRYPT_MODE, no, b), 0, pageSize);
	}

	@Override
	protected void storeSize() throws IOException {
		byte[] header = ByteBuffer.allocate(HEADER).put(MARKER).putLong(size).array();
		ra.write(0, crypt(Cipher.ENCRYPT_MODE, -1, header), 0, HEADER);
		// For example, size 1000 and pageSize 512 give 16 + 1024 = 1040 bytes below.
		ra.setLength(HEADER + (size + pageSize - 1) / pageSize * pageSize);
	}

	private byte[] crypt(int mode, long page, byte[] b) throws IOException {
		try {
			// The IV is 16 bytes: the page number as a big-endian long, then eight zero bytes.
			cipher.init(mode, key, new IvParameterSpec(ByteBuffer.allocate(HEADER).putLong(page).array()));
			return cipher.doFinal(b);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cipher failed on " + ra.getDescription(), e);
		}
	}
}
