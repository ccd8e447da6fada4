/*
 * Loads classes from a given set of URLs and records the agent id it was created for. It also
 * carries its own copy of decodeString, which differs only in its masks.
 */
package br.com.meldaria.agent;

import java.net.URL;
import java.net.URLClassLoader;

public class BaseAgentClassLoader extends URLClassLoader {
	private String agentId;

	public String getAgentId() {
		return agentId;
	}
	public BaseAgentClassLoader(String idAgente, URL[] urls) {
		// A null parent leaves only the bootstrap loader above this one, so classes on the
		// application class path are found only if they are in urls.
		super(urls, null);
		this.agentId = idAgente;
	}
	// Decodes a string XOR-ed with the caller's class and method name.
	public static String decodeString(final String s) {
		final StackTraceElement[] stackTrace = new CloneNotSupportedException().getStackTrace();
		final StackTraceElement caller = stackTrace[1];
		// Inserting the class name at index 0 gives the same class-then-method key the other
		// decodeString helpers build.
		final StringBuffer insert = new StringBuffer(caller.getMethodName()).insert(0, caller.getClassName());
		final String key = insert.toString();
		final int unusedMask = 1 << 3 ^ (3 ^ 5);
		final int keyLength = key.length();
		final int inputLength = s.length();
		final char[] value = new char[inputLength];
		// This is 80, and firstMask below is 6 << 3 = 48.
		final int secondMask = 5 << 4;
		final int firstMask = (3 ^ 5) << 3;
		int keyIndex = keyLength - 1;
		final int lastKeyIndex = keyLength - 1;
		for (int index = inputLength - 1; index >= 0;) {
			value[index] = (char)(firstMask ^ (s.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			if (index < 0) {
				break;
			}
			value[index] = (char)(secondMask ^ (s.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			keyIndex--;
			if (keyIndex < 0) {
				keyIndex = lastKeyIndex;
			}
		}
		return new String(value);
	}
	public BaseAgentClassLoader(String agentId, URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.agentId = agentId;
	}
}
