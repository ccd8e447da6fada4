// Replacement for br.com.meldaria.nfe.util.CryptUtil (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import br.com.meldaria.nfe.SanNFe;

/**
 * Encryption of the passwords kept in the NF-e configuration (AES-GCM, Base64 text). The key comes
 * from the system property "sannfe.crypt.secret", else from the file ".sannfe-key" of the
 * configuration folder, made with random bytes on first use.
 */
public class CryptUtil {

	private static final int IV_LENGTH = 12;

	public CryptUtil() {
	}

	/** Lenient: characters outside the Base64 alphabet and an incomplete last group are skipped. */
	public static byte[] decodeBase64(String text) {
		return text == null ? null : org.apache.commons.codec.binary.Base64.decodeBase64(text);
	}

	public static String encodeBase64(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	public String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, IV_LENGTH + enc.length);
			System.arraycopy(enc, 0, all, IV_LENGTH, enc.length);
			return encodeBase64(all);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] all = decodeBase64(text.trim());
			if (all.length <= IV_LENGTH) {
				throw new IllegalArgumentException("Not an encrypted value");
			}
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
			return new String(c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Decryption failed", e);
		}
	}

	private static synchronized SecretKeySpec key() throws IOException, GeneralSecurityException {
		byte[] secret;
		String prop = System.getProperty("sannfe.crypt.secret");
		if (prop != null && !prop.isEmpty()) {
			secret = prop.getBytes(StandardCharsets.UTF_8);
		} else {
			File f = new File(SanNFe.getInstance().getConfigDir(), ".sannfe-key");
			if (!f.isFile()) {
				byte[] b = new byte[32];
				new SecureRandom().nextBytes(b);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), b);
			}
			secret = Files.readAllBytes(f.toPath());
		}
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
	}
}
