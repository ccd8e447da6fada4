// Replacement for br.com.meldaria.skw.environment.utils.KeyFormatter (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Puts an identifier in a form fit for a mail header (Base64 of its UTF-8 bytes, no padding).
 */
public class KeyFormatter {

	private KeyFormatter() {
	}

	public static String encode(String text) {
		return text == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
