/*
 * Static file and stream helpers built around the copy methods, which move bytes in 32 KB chunks
 * and return the count. Recursive copy, delete and search treat a null from listFiles as the sign
 * of a plain file. The zip helpers add trees as entries under slash-separated paths and extract
 * entries under a target directory. Other methods convert charsets, normalise line endings, find
 * common parents and build an AES cipher from a password. Callers own and close the streams they
 * pass, except for extractZip, which closes the zip stream it is given.
 */
package itec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class Files {

	/**
	 * The whole input is buffered in memory before decoding; the Charset convenience methods
	 * replace malformed or unmappable input rather than fail.
	 */
	public static void convertCharset(InputStream inputStream, Charset fromCharset, OutputStream outputStream,
			Charset toCharset) throws IOException {
		int read = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		while ((read = inputStream.read(bytes)) != -1) {
			baos.write(bytes, 0, read);
		}
		ByteBuffer converted = toCharset.encode(fromCharset.decode(ByteBuffer.wrap(baos.toByteArray())));
		// The backing array may be larger than the encoded content, so only the remaining bytes
		// from position onward are written.
		outputStream.write(converted.array(), converted.arrayOffset() + converted.position(), converted.remaining());
	}

	/**
	 * Copies src as a child named like src inside destDir, so copying /a/b into /x yields /x/b; a
	 * plain file replaces any existing file of that name.
	 */
	public static void recursiveCopy(File src, File destDir) throws IOException {
		File[] files = src.listFiles();
		String srcnm = src.getName();
		destDir.mkdirs();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				recursiveCopy(files[i], new File(destDir, srcnm));
			}
		} else {
			File ofile = new File(destDir, srcnm);
			ofile.delete();
			copy(src, ofile);
		}
	}

	/**
	 * Adds src at once and leaves the stream open for more entries; the caller must finish and
	 * close it.
	 */
	public static ZipOutputStream startZip(File src, File dest, int level) throws IOException {
		ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(dest));
		zOut.setMethod(ZipOutputStream.DEFLATED);
		zOut.setLevel(level);
		addToZip(src, zOut);
		return zOut;
	}

	public static ZipOutputStream startZip(OutputStream dest) throws IOException {
		return startZip(dest, 9);
	}

	public static ZipOutputStream startZip(OutputStream dest, int level) throws IOException {
		ZipOutputStream zOut = new ZipOutputStream(dest);
		zOut.setMethod(ZipOutputStream.DEFLATED);
		zOut.setLevel(level);
		return zOut;
	}

	/**
	 * Checksum of zero bytes, needed because STORED entries must declare their size and CRC in
	 * advance.
	 */
	private static long emptyCrc = new CRC32().getValue();

	public static ZipOutputStream addToZip(File src, ZipOutputStream zOut) throws IOException {
		return addToZip(src, zOut, "");
	}

	/**
	 * A directory becomes a size-zero STORED entry ending in a slash, followed by its children
	 * under that prefix, so directory d holding file f gives entries d/ and d/f; files use the
	 * stream's deflate setting.
	 */
	public static ZipOutputStream addToZip(File src, ZipOutputStream zOut, String path) throws IOException {
		File[] files = src.listFiles();
		if (files != null) {
			// Zip entry names always use / as the separator.
			path += (src.getName() + "/");
			ZipEntry ze = new ZipEntry(path);
			ze.setTime(src.lastModified());
			ze.setSize(0);
			ze.setMethod(ZipEntry.STORED);
			ze.setCrc(emptyCrc);
			zOut.putNextEntry(ze);
			for (int i = 0; i < files.length; i++) {
				addToZip(files[i], zOut, path);
			}
		} else {
			ZipEntry ze = new ZipEntry(path + src.getName());
			ze.setTime(src.lastModified());
			zOut.putNextEntry(ze);
			InputStream is = new FileInputStream(src);
			try {
				copy(is, zOut);
			} finally {
				is.close();
			}
		}
		return zOut;
	}

	public static void extractZip(ZipInputStream zis, File toDirectory) throws IOException {
		extractZip(zis, toDirectory, null);
	}

	public static void extractZip(ZipInputStream zis, File toDirectory, String includePattern) throws IOException {
		try {
			// The pattern only has to be found somewhere in the entry name, so \.txt$ keeps just
			// .txt entries; null or empty keeps everything.
			Matcher matcher = (includePattern == null || includePattern.length() == 0) ? null
					: Pattern.compile(includePattern).matcher("");
			// The appended separator stops a sibling such as /out2 from passing the prefix test
			// for /out.
			String basePath = toDirectory.getCanonicalPath() + File.separator;
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String zeName = ze.getName();
				if (matcher == null || matcher.reset(zeName).find()) {
					File of = new File(toDirectory, zeName);
					// Skip entries that would land outside the target directory.
					if (!of.getCanonicalPath().startsWith(basePath)) {
						continue;
					}
					if (ze.isDirectory()) {
						of.mkdirs();
					} else {
						// forceCopy creates missing parents, so files extract even when the
						// archive has no entries for their directories.
						forceCopy(zis, of);
					}

					long lmt = ze.getTime();
					// getTime gives -1 when the entry has no time, so only real times are applied.
					if (lmt > 0) {
						of.setLastModified(lmt);
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	public static void extractZip(File src, File toDirectory) throws IOException {
		InputStream is = new FileInputStream(src);
		ZipInputStream zis = new ZipInputStream(is);
		extractZip(zis, toDirectory, null);
		zis.close();
		is.close();
	}

	/**
	 * A daemon thread does not keep the JVM alive. A failure ends only that thread, and neither
	 * stream is closed here.
	 */
	public static void copyAsync(final InputStream in, final OutputStream out) {
		Thread thread = new Thread("Async copy") {
			public void run() {
				try {
					copy(in, out);
				} catch (IOException e) {
					throw new RuntimeException("Async copy failed", e);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Loops until read returns -1, so a zero-length read simply continues.
	 */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[32 * 1024];
		long count = 0;
		int len;
		while ((len = is.read(buf)) >= 0) {
			os.write(buf, 0, len);
			count += len;
		}
		return count;
	}

	public static long copy(InputStream is, File of) throws IOException {
		OutputStream os = new FileOutputStream(of);
		long len = copy(is, os);
		os.close();
		return len;
	}

	public static long copy(File src, File of) throws IOException {
		InputStream is = new FileInputStream(src);
		long len = copy(is, of);
		is.close();
		return len;
	}

	public static long forceCopy(File src, File of) throws IOException {
		InputStream is = new FileInputStream(src);
		long len = forceCopy(is, of);
		is.close();
		return len;
	}

	/**
	 * Missing parent directories are created, and any existing file is deleted first so the copy
	 * replaces it.
	 */
	public static long forceCopy(InputStream is, File of) throws IOException {
		File par = of.getParentFile();
		if (par != null)
			par.mkdirs();
		of.delete();
		return copy(is, of);
	}

	public static void recursiveDelete(File src) {
		File[] files = src.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				recursiveDelete(files[i]);
			}
		}
		src.delete();
	}

	/**
	 * Splits on CR and LF while keeping them as tokens, and writes the platform line separator
	 * once for each lone CR, lone LF or CR followed by LF. A last line without an ending also gets
	 * one, so "a\r\nb" becomes a, separator, b, separator.
	 */
	public static void writeAndFixEndings(String str, Writer ow) throws IOException {
		String lineEnding = System.getProperty("line.separator");
		StringTokenizer st = new StringTokenizer(str, "\n\r", true);
		String prev = null;
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			boolean crlf = tok.equals("\n") && "\r".equals(prev);
			prev = tok;
			if (crlf)
				continue;
			if (tok.equals("\n") || tok.equals("\r")) {
				ow.write(lineEnding);
				continue;
			}
			int l = tok.length();
			if (l != 0 && tok.charAt(l - 1) == '\r')
				ow.write(tok, 0, l - 1);
			else
				ow.write(tok, 0, l);
		}
		if (prev != null && !prev.equals("\n") && !prev.equals("\r"))
			ow.write(lineEnding);
	}

	public static long copy(File src, OutputStream os) throws IOException {
		InputStream is = new FileInputStream(src);
		long len = copy(is, os);
		is.close();
		return len;
	}

	/**
	 * Depth-first, returning the first plain file whose name the filter accepts; the filter always
	 * gets null as its directory, and directories themselves are never tested.
	 */
	public static File find(FilenameFilter filter, File file) {
		File[] files = file.listFiles();
		if (files == null) {
			if (filter.accept(null, file.getName()))
				return file;
		} else {
			for (int i = 0; i < files.length; i++) {
				File f = find(filter, files[i]);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * Walks fileA's ancestors nearest first against every ancestor of fileB, so the deepest shared
	 * one wins; File.equals compares paths, so both files need the same form, for example both
	 * absolute.
	 */
	public static File commonParent(File fileA, File fileB) {
		for (File ap = fileA; ap != null; ap = ap.getParentFile()) {
			for (File bp = fileB; bp != null; bp = bp.getParentFile()) {
				if (ap.equals(bp))
					return bp;
			}
		}
		return null;
	}

	/**
	 * Folds pairwise; once no common parent exists root is null and stays null, since commonParent
	 * with a null first argument returns null.
	 */
	public static File commonParent(File[] files) {
		if (files == null || files.length == 0)
			return null;
		File root = files[0];
		for (int i = 1; i < files.length; i++) {
			root = commonParent(root, files[i]);
		}
		return root;
	}

	/**
	 * One SHA-256 digest of the password's default-charset bytes supplies the AES-128 key from its
	 * first 16 bytes and the CBC IV from its last 16, so one password always gives the same key
	 * and IV; mode is a Cipher mode such as ENCRYPT_MODE.
	 */
	public static Cipher getCipher(String password, int mode) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes());
			Key key = new SecretKeySpec(digest, 0, 16, "AES");
			IvParameterSpec iv = new IvParameterSpec(digest, 16, 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, iv);
			return cipher;
		} catch (Exception e) {
			// Any failure, including an unsupported mode, is rethrown as an Error.
			throw new Error("Failed to init cipher.", e);
		}
	}

}
