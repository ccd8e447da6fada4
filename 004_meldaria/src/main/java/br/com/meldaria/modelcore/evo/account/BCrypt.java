package br.com.meldaria.modelcore.evo.account;

/**
 * Checks a password against the bcrypt hash kept with the account's credentials.
 */
public class BCrypt {

	/** True when the hash is the bcrypt hash of the password. */
	public static boolean check(String password, String hash) {
		return org.mindrot.jbcrypt.BCrypt.checkpw(password, hash);
	}
}
