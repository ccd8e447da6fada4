// Replacement for com.meldaria.util.UIDGenerator: unique identifiers and a modulo 11 digit.
package com.meldaria.util;

import java.util.UUID;

public class UIDGenerator {

	/** A new unique identifier (32 hexadecimal characters). */
	public static String getNextID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** A random PIX transaction id: 32 letters and digits. */
	public static String generateTxIdRandom() {
		StringBuilder b = new StringBuilder(32);
		for (int i = 0; i < 32; i++) {
			b.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
		}
		return b.toString();
	}

	/** Modulo 11 check digit of the digits (weights 2..9 from the right; 0 for 10 and 11). */
	public static String getMod11Digit(String digits) {
		return StringUtils.modulo11(digits);
	}
}
