/*
 * load reads the whole stream into bytes once and scans that text line by line for comments and
 * keys. It then hands the same bytes to Properties.load, so both see the same input. annotations
 * and errors keep what scan finds, and they add up across loads.
 */
package itec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Properties that also keep, for each key, the comment lines written just above it, and report
 * the keys that a file defines more than once.
 */
public class AnnotatedProperties extends java.util.Properties {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> annotations = new HashMap<String, String>();
	private final List<String> errors = new ArrayList<String>();

	@Override
	public synchronized void load(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		in.close();
		byte[] content = bytes.toByteArray();
		// ISO-8859-1 maps each byte to one char, which is how Properties.load reads an
		// InputStream.
		scan(new String(content, "ISO-8859-1"));
		super.load(new ByteArrayInputStream(content));
	}

	/** Records each key's comment and the repeated keys. */
	private void scan(String text) {
		StringBuilder comment = new StringBuilder();
		boolean continued = false;
		int lineNumber = 0;
		for (String line : text.split("\r\n|\r|\n")) {
			lineNumber++;
			String trimmed = line.trim();
			boolean wasContinued = continued;
			continued = endsWithContinuation(line);
			// A continuation line belongs to the entry above it, so it counts as neither a comment
			// nor a key.
			if (wasContinued) {
				continue;
			}
			if (trimmed.length() == 0) {
				comment.setLength(0);
			} else if (trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
				comment.append(comment.length() > 0 ? "\n" : "").append(trimmed);
				// A comment line ending in a backslash does not continue onto the next line.
				continued = false;
			} else {
				String key = keyOf(trimmed);
				// containsKey also catches keys from an earlier load, because the scan runs before
				// super.load adds this file's keys.
				if (annotations.containsKey(key) || containsKey(key)) {
					errors.add("Duplicate key " + key + " at line " + lineNumber);
				}
				// A blank line between a comment and its key drops the comment. A key with no
				// comment maps to null, which replaces any comment recorded for it earlier.
				annotations.put(key, comment.length() > 0 ? comment.toString() : null);
				comment.setLength(0);
			}
		}
	}

	private static boolean endsWithContinuation(String line) {
		int n = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		// An odd count continues the line: one trailing backslash continues it, while two are an
		// escaped backslash and do not.
		return n % 2 == 1;
	}

	private static String keyOf(String line) {
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// An escaped character is taken literally even when it is =, : or a space, so the line
			// a\=b=c gives the key a=b.
			if (c == '\\' && i + 1 < line.length()) {
				key.append(line.charAt(++i));
			} else if (c == '=' || c == ':' || Character.isWhitespace(c)) {
				break;
			} else {
				key.append(c);
			}
		}
		return key.toString();
	}

	/** The problems found while loading, one line each. */
	public List<String> getErrors() {
		return errors;
	}

	/** The comment lines just above key, or null. */
	public String getAnnotation(String key) {
		return annotations.get(key);
	}
}
