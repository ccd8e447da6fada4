/*
 * Defines an unchecked exception carrying a message. It also provides a static routine that
 * rebuilds text from an encoded string, using a key derived from whoever calls it.
 */
package br.com.meldaria.modelcore.auth;

public class AuthenticationException extends RuntimeException {

	private static final long VERSION = 1;

	public AuthenticationException(String msg) {
		super(msg);
	}

	// Decodes a string using a key built from the caller's class and method name.
	public static String decode(String encoded) {
		// Frame 1 of a freshly built stack trace is the direct caller of decode, so the key
		// depends on the calling class and method.
		StackTraceElement[] stackTraceArray = new CloneNotSupportedException().getStackTrace();
		String k = new StringBuffer(stackTraceArray[1].getClassName()).append(stackTraceArray[1].getMethodName()).toString();
		int spos = k.length() - 1;
		int mask = 1 << 2 << 1;
		int len = encoded.length();
		char[] chars = new char[len];
		int m1 = 0x59;
		int m2 = 0x3C;
		// The loop works from the end of the string two characters at a time. Each character is
		// XORed with the current key character, the later one of each pair also with m2 and the
		// earlier one with m1. The key index then steps back one place and wraps to the key's last
		// character when it passes zero.
		for (int i = spos, j = len - 1; j >= 0; j--) {
			chars[j] = (char) (m2 ^ (encoded.charAt(j) ^ k.charAt(i)));
			if (--j < 0)
				break;
			chars[j] = (char) (m1 ^ (encoded.charAt(j) ^ k.charAt(i)));
			i--;
			if (i < 0)
				i = spos;
		}
		return new String(chars);
	}

}
