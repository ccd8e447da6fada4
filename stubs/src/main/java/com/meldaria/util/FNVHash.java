// Replacement for com.meldaria.util.FNVHash: 32-bit FNV-1a hash of text.
package com.meldaria.util;

import java.nio.charset.StandardCharsets;

public class FNVHash {

	public static int hash32(String text) {
		int h = 0x811C9DC5;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			h ^= (b & 0xFF);
			h *= 0x01000193;
		}
		return h;
	}
}
