/*
 * Stand-in for the module makers' security algorithms (design.md): the passwords a module checks
 * before it takes a flash programming (TP) or parameter programming (PP) request. The real
 * algorithms are not in the project. These derive eight bytes from their inputs with SHA-256, so a
 * simulated module that checks a request with this same class sees a password built from the same
 * inputs match.
 */
package com.torriza.vei.gordon.password;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PasswordGenerator {

	private PasswordGenerator() {
	}

	/**
	 * From the module's serial number, the tool's, the area's tattle tale, the request's command,
	 * area and marker (its first four bytes) and its payload (may be null).
	 */
	public static byte[] generateTPPassword(byte[] ecmSn, byte[] toolSn, byte[] tattleTale, byte[] data, byte[] payload) {
		return digest("TP", ecmSn, toolSn, tattleTale, Arrays.copyOf(data, 4), payload);
	}

	/**
	 * From the module's serial number, the tool's, the module's total tattle tales, the command,
	 * the block and levels and the value written.
	 */
	public static byte[] generatePPPassword(byte[] ecmSn, byte[] toolSn, byte[] totalTattleTales, byte cmd, byte block, byte startLevel,
			byte endLevel, byte[] value) {
		return digest("PP", ecmSn, toolSn, totalTattleTales, new byte[] { cmd, block, startLevel, endLevel }, value);
	}

	private static byte[] digest(String kind, byte[]... parts) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(kind.getBytes(StandardCharsets.US_ASCII));
			for (byte[] part : parts) {
				int length = part == null ? 0 : part.length;
				sha.update((byte) length);
				if (part != null) {
					sha.update(part);
				}
			}
			return Arrays.copyOf(sha.digest(), 8);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
