// Replacement for meldaria.crypt.Base64: standard Base64 (RFC 4648) over java.util.Base64.
package meldaria.crypt;

import java.nio.charset.StandardCharsets;

public class Base64 {

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** The UTF-8 bytes of the text, encoded. */
	public static String encodeString(String text) {
		return encodeBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text.trim());
	}

	/** Decodes to bytes and reads them as UTF-8 text. */
	public static String decodeToString(String text) {
		return new String(decode(text), StandardCharsets.UTF_8);
	}
}
