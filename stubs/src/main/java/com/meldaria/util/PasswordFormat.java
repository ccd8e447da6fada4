// Replacement for com.meldaria.util.PasswordFormat: password digests, and the reversible cipher of stored
// connection passwords (AES-GCM; the key comes from the setting "meldaria.crypt.key").
package com.meldaria.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordFormat {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stored form of a user password: 30 characters of the Base64 SHA-256 digest. */
	public static String format(String password) {
		String b64 = Base64Impl.encode(digest("SHA-256", StringUtils.getNullAsEmpty(password)));
		return b64.substring(0, 30);
	}

	/** Hexadecimal MD5 of the user name (upper case) followed by the password. */
	public static String getSenhaHexMD5(String userName, String password) {
		return StringUtils.toHexString(digest("MD5", StringUtils.getNullAsEmpty(userName).trim().toUpperCase() + StringUtils.getNullAsEmpty(password)));
	}

	/** Sign-in token handed to the workflow screens for a stored password form. */
	public static String createSkwAuth(String interno) {
		return Base64Impl.encode(digest("SHA-256", "skwauth:" + interno + ":" + (System.currentTimeMillis() / 60000L)));
	}

	public static String cryptSmtpPassword(String password) {
		return cryptSmtpPassword(password, true);
	}

	/** Ciphers the password; a blank password stays as it is (when blankAsIs) or is ciphered too. */
	public static String cryptSmtpPassword(String password, boolean blankAsIs) {
		if (password == null || (blankAsIs && password.length() == 0)) {
			return password;
		}
		return encrypt(password);
	}

	public static String decryptSmtpPassword(String text) {
		return decryptSmtpPassword(text, true);
	}

	/** Reverses cryptSmtpPassword; with lenient, text that is not ciphered is returned as it is. */
	public static String decryptSmtpPassword(String text, boolean lenient) {
		if (text == null || text.length() == 0) {
			return text;
		}
		try {
			return decrypt(text);
		} catch (RuntimeException e) {
			if (lenient) {
				return text;
			}
			throw e;
		}
	}

	private static SecretKeySpec key() {
		String setting = System.getProperty("meldaria.crypt.key", System.getenv().getOrDefault("MELDARIA_CRYPT_KEY", "meldaria-local"));
		byte[] k = digest("SHA-256", setting);
		return new SecretKeySpec(k, 0, 16, "AES");
	}

	/** AES-GCM with a random nonce, as Base64 (nonce + cipher text). */
	static String encrypt(String text) {
		try {
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64Impl.encode(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String text) {
		try {
			byte[] all = Base64Impl.decode(text);
			if (all.length < 13) {
				throw new IllegalArgumentException("Texto não cifrado");
			}
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
			return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalArgumentException("Texto não cifrado", e);
		}
	}
}
