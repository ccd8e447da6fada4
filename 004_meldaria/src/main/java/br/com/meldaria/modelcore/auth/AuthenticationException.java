/*
 * A runtime exception that carries only a message. It also has a static helper that turns an
 * encoded string back into text, using the names of its caller's class and method as the key.
 */
package br.com.meldaria.modelcore.auth;

public class AuthenticationException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public AuthenticationException(String message) {
		super(message);
		
	}

	// Decodes a string using the calling class and method name as key.
	public static String decodeWithCallerName(String encoded) {
		// Index 1 of a fresh stack trace is the method that called this helper. The key is that
		// class name followed by that method name, so moving a call to another method or class
		// changes the result.
		StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
		String key = new StringBuffer(caller.getMethodName()).insert(0, caller.getClassName()).toString();
		int lastKeyIndex = key.length() - 1;
		int length = encoded.length();
		char[] decoded = new char[length];
		int evenMask = (3 ^ 5) << 3 ^ 5;
		int oddMask = (3 ^ 5) << 4 ^ (3 << 2 ^ 3);
		int keyIndex = lastKeyIndex;
		int index = length - 1;
		// Walks the input from the last char to the first and XORs each pair of chars with the
		// same key char and one of two fixed masks. After each pair it steps the key back one
		// place, wrapping to the end when it runs out. An empty input yields an empty string.
		while (index >= 0) {
			decoded[index] = (char) (oddMask ^ (encoded.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			if (index < 0) {
				break;
			}
			decoded[index] = (char) (evenMask ^ (encoded.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			keyIndex--;
			if (keyIndex < 0) {
				keyIndex = lastKeyIndex;
			}
		}
		return new String(decoded);
	}
}
