// Replacement for com.meldaria.util.Crypter: reversible cipher (AES-GCM) of stored secrets. The key comes from the
// passphrase given, or from the setting "meldaria.crypt.key" for the no-argument form. Texts are Base64.
package com.meldaria.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec key;

	public Crypter() {
		this(System.getProperty("meldaria.crypt.key", System.getenv().getOrDefault("MELDARIA_CRYPT_KEY", "meldaria-local")));
	}

	public Crypter(String passphrase) {
		try {
			byte[] k = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
			this.key = new SecretKeySpec(k, 0, 16, "AES");
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The cipher text of the bytes, as the ASCII bytes of its Base64 form. */
	public byte[] encrypt(byte[] data) throws Exception {
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] ct = c.doFinal(data);
		byte[] all = ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array();
		return Base64Impl.encode(all).getBytes(StandardCharsets.US_ASCII);
	}

	/** Reverses encrypt(byte[]). */
	public byte[] decrypt(byte[] data) throws Exception {
		byte[] all = Base64Impl.decode(new String(data, StandardCharsets.US_ASCII));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
		return c.doFinal(all, 12, all.length - 12);
	}

	public String encrypt(String text) throws Exception {
		return new String(encrypt(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
	}

	public String decrypt(String text) throws Exception {
		return new String(decrypt(text.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
	}
}
