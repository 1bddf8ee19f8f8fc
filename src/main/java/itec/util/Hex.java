/*
 * Converts between hexadecimal text and numbers. Decoding reads a fixed run of digits from a start
 * index into a long and then narrows it to the wanted type. Encoding writes the low digits of a
 * value, starting from the top nibble. Arrays are packed with no separators, so an element's
 * position follows from its width. Floats and doubles travel as their IEEE 754 bit patterns.
 */
package itec.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Hexadecimal text for numbers and primitive arrays. Digits are written in upper case, most
 * significant first; each array element takes twice its byte size in digits.
 */
public class Hex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Hex() {
	}

	/** The value of the hex digit c. */
	private static int digit(char c) {
		// Character.digit also accepts lower-case letters, so "1a" and "1A" decode alike; it
		// returns -1 for any non-hex character.
		int d = Character.digit(c, 16);
		if (d < 0)
			throw new NumberFormatException("Not a hex digit: '" + c + "'");
		return d;
	}

	/** The value of the hex digits from start to the end of s. */
	public static int decode(String s, int start) {
		// Reads everything from start on, and an empty rest gives 0; beyond eight digits the cast
		// keeps only the last eight.
		return (int) decodeN(s, start, s.length() - start);
	}

	/** The byte (two digits) at start. */
	public static int decode1(String s, int start) {
		return (int) decodeN(s, start, 2);
	}

	/** The two bytes (four digits) at start. */
	public static int decode2(String s, int start) {
		return (int) decodeN(s, start, 4);
	}

	private static long decodeN(String s, int start, int digits) {
		long v = 0;
		for (int i = start; i < start + digits; i++)
			v = (v << 4) | digit(s.charAt(i));
		return v;
	}

	public static byte[] decodeBytes(String s) {
		// An odd trailing digit is dropped, so five digits give two bytes.
		byte[] b = new byte[s.length() / 2];
		decodeBytes(s, 0, b.length, b);
		return b;
	}

	/** Reads count bytes from the digits at start into dest. */
	public static void decodeBytes(String s, int start, int count, byte[] dest) {
		for (int i = 0; i < count; i++)
			dest[i] = (byte) decodeN(s, start + 2 * i, 2);
	}

	public static short[] decodeShorts(String s) {
		short[] a = new short[s.length() / 4];
		for (int i = 0; i < a.length; i++)
			a[i] = (short) decodeN(s, 4 * i, 4);
		return a;
	}

	public static int[] decodeInts(String s) {
		int[] a = new int[s.length() / 8];
		for (int i = 0; i < a.length; i++)
			a[i] = (int) decodeN(s, 8 * i, 8);
		return a;
	}

	public static long[] decodeLongs(String s) {
		long[] a = new long[s.length() / 16];
		for (int i = 0; i < a.length; i++)
			a[i] = decodeN(s, 16 * i, 16);
		return a;
	}

	public static float[] decodeFloats(String s) {
		// Each eight digits are a float's raw bits: "3F800000" gives 1.0f.
		int[] bits = decodeInts(s);
		float[] a = new float[bits.length];
		for (int i = 0; i < a.length; i++)
			a[i] = Float.intBitsToFloat(bits[i]);
		return a;
	}

	public static double[] decodeDoubles(String s) {
		long[] bits = decodeLongs(s);
		double[] a = new double[bits.length];
		for (int i = 0; i < a.length; i++)
			a[i] = Double.longBitsToDouble(bits[i]);
		return a;
	}

	private static void append(StringBuilder sb, long v, int digits) {
		for (int shift = 4 * (digits - 1); shift >= 0; shift -= 4)
			sb.append(DIGITS[(int) (v >>> shift) & 0xF]);
	}

	public static String encodeToString(byte[] a) {
		return encodeToString(a, a.length);
	}

	/** The first length bytes of a. */
	public static String encodeToString(byte[] a, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		// A length above a.length throws ArrayIndexOutOfBoundsException; a length of 0 gives an
		// empty string.
		for (int i = 0; i < length; i++)
			append(sb, a[i], 2);
		return sb.toString();
	}

	public static String encodeToString(short[] a) {
		StringBuilder sb = new StringBuilder(a.length * 4);
		for (short v : a)
			append(sb, v, 4);
		return sb.toString();
	}

	public static String encodeToString(int[] a) {
		StringBuilder sb = new StringBuilder(a.length * 8);
		for (int v : a)
			append(sb, v, 8);
		return sb.toString();
	}

	public static String encodeToString(long[] a) {
		StringBuilder sb = new StringBuilder(a.length * 16);
		for (long v : a)
			append(sb, v, 16);
		return sb.toString();
	}

	public static String encodeToString(float[] a) {
		int[] bits = new int[a.length];
		for (int i = 0; i < a.length; i++)
			bits[i] = Float.floatToIntBits(a[i]);
		return encodeToString(bits);
	}

	public static String encodeToString(double[] a) {
		long[] bits = new long[a.length];
		for (int i = 0; i < a.length; i++)
			bits[i] = Double.doubleToLongBits(a[i]);
		return encodeToString(bits);
	}

	private static void encodeToWriter(long v, int digits, Writer w) throws IOException {
		// The digits are gathered first so that the Writer receives them in one write call.
		StringBuilder sb = new StringBuilder(digits);
		append(sb, v, digits);
		w.write(sb.toString());
	}

	/** Writes one byte as two digits. */
	public static void encodeToWriter(byte b, Writer w) throws IOException {
		encodeToWriter(b, 2, w);
	}

	/** Writes the low byte of v as two digits. */
	public static void encode1ToWriter(int v, Writer w) throws IOException {
		encodeToWriter(v, 2, w);
	}

	/** Writes the low two bytes of v as four digits. */
	public static void encode2ToWriter(int v, Writer w) throws IOException {
		encodeToWriter(v, 4, w);
	}

	/** Writes the low three bytes of v as six digits. */
	public static void encode3ToWriter(int v, Writer w) throws IOException {
		encodeToWriter(v, 6, w);
	}

	/** Writes v as eight digits. */
	public static void encode4ToWriter(int v, Writer w) throws IOException {
		encodeToWriter(v, 8, w);
	}

	/**
	 * Writes length bytes of bs from offset and returns the sum of their unsigned values, for record
	 * checksums.
	 */
	public static int encodeToWriter(byte[] bs, int offset, int length, Writer w) throws IOException {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			encodeToWriter(bs[i], w);
			// The mask adds each byte as unsigned: bytes FF and 01 write "FF01" and return 256,
			// and the sum is never reduced to a byte.
			sum += bs[i] & 0xFF;
		}
		return sum;
	}
}
