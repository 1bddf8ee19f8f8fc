/*
 * Turns class names into the plain words used in messages.
 */
package itec.util;

/**
 * String helpers.
 */
public class Strings {
	private Strings() {
	}

	/**
	 * The class's simple name as lower case words, for messages: Integer gives "integer",
	 * BigDecimal "big decimal", int[] "int array".
	 */
	public static String englify(Class<?> c) {
		if (c.isArray())
			return englify(c.getComponentType()) + " array";
		String name = c.getSimpleName();
		StringBuilder sb = new StringBuilder(name.length() + 4);
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (Character.isUpperCase(ch)) {
				// A space goes only where a capital follows a non-capital, so runs of capitals
				// stay joined: URLConnection gives "urlconnection", and int[][] gives "int array
				// array".
				if (i > 0 && !Character.isUpperCase(name.charAt(i - 1)))
					sb.append(' ');
				ch = Character.toLowerCase(ch);
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
