// Replacement for com.meldaria.util.Base64Impl: standard Base64 (RFC 4648) over java.util.Base64.
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static String encode(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	/** Decodes, ignoring line breaks and blanks in the text. */
	public static byte[] decode(String text) {
		return text == null ? null : Base64.getMimeDecoder().decode(text.trim());
	}
}
