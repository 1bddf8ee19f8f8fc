package itec.util.adapter;

/**
 * Text fields of SAE messages (VIN, software and component IDs).
 */
public final class SAEString {

	private SAEString() {
	}

	/**
	 * Drops the '*' field delimiters and every character outside printable ASCII, such as the
	 * 0xFF padding and NUL bytes: "1HT\u0000ABC*" gives "1HTABC".
	 */
	public static String filter(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= ' ' && c <= '~' && c != '*') sb.append(c);
		}
		return sb.toString();
	}
}
