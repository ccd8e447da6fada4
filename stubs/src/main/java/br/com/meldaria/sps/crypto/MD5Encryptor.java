// Replacement for br.com.meldaria.sps.crypto.MD5Encryptor (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text, in lower-case hex.
 */
public class MD5Encryptor {

	public MD5Encryptor() {
	}

	public String encrypt(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
