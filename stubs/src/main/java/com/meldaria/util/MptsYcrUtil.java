// Replacement for com.meldaria.util.MptsYcrUtil: cipher of sensitive columns at rest (a: cipher, z: decipher);
// ciphered values start with '_' (see PasswordFormat for the cipher and its key setting).
package com.meldaria.util;

public class MptsYcrUtil {

	public static String a(String text) {
		if (text == null || text.length() == 0 || text.startsWith("_")) {
			return text;
		}
		return "_" + PasswordFormat.encrypt(text);
	}

	public static String z(String text) {
		if (text == null || !text.startsWith("_")) {
			return text;
		}
		return PasswordFormat.decrypt(text.substring(1));
	}
}
