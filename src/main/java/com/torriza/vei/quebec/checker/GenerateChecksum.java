/*
 * Turns digest bytes into hex text. For example, the bytes 0x0A and 0xFF give "0aff", and an empty
 * array gives "".
 */
package com.torriza.vei.quebec.checker;

import java.util.HexFormat;

/**
 * Writes checksums the way launcher.qnlp holds them.
 */
public class GenerateChecksum {

	/**
	 * @param digest
	 *            the bytes of a digest
	 * @return the bytes as lower-case hexadecimal, two digits a byte
	 */
	public static String getHex(byte[] digest) {
		return HexFormat.of().formatHex(digest);
	}
}
