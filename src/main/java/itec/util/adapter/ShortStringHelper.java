/*
 * Static helpers that format one value into the caller's builder; only appendSpace adds a
 * separator.
 */
package itec.util.adapter;

/**
 * Writes the values of the short and playback text forms. Hex values have a fixed width of two
 * digits per byte and no separator, so 0x18, 0xEA17 and 0xF9 give the token 18EA17F9; decimal
 * values are unsigned and right-aligned.
 */
public final class ShortStringHelper {

	private ShortStringHelper() {
	}

	public static void appendValue(byte value, StringBuilder sb, boolean hex) {
		// Masking with 0xFF makes byte -1 print as FF, or as 255 in decimal, rather than as a
		// negative number.
		sb.append(String.format(hex ? "%02X" : "%3d", value & 0xFF));
	}

	public static void appendValue(short value, StringBuilder sb, boolean hex) {
		// The 0xFFFF mask does the same for shorts: -1 prints as FFFF, or 65535 in decimal.
		sb.append(String.format(hex ? "%04X" : "%5d", value & 0xFFFF));
	}

	public static void appendValue(int value, StringBuilder sb, boolean hex) {
		sb.append(hex ? String.format("%08X", value) : String.valueOf(value));
	}

	public static void appendSpace(StringBuilder sb) {
		sb.append(' ');
	}
}
