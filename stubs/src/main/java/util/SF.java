// Stand-in for util.SF (a string-hiding helper of the maker, not served by any registry).
// Per the project's rules it hides and reveals nothing: each call refuses.
package util;

public class SF {

	private SF() {
	}

	private static IllegalStateException refused(String method) {
		return new IllegalStateException("util.SF." + method + ": the string-hiding helper is not available in this build");
	}

	public static String encodeText(String text) {
		throw refused("encodeText");
	}

	public static String decodeText(String text) {
		throw refused("decodeText");
	}

	public static String f(String text) {
		throw refused("f");
	}

	public static String u(String text) {
		throw refused("u");
	}

	public static String transformF(String text) {
		throw refused("transformF");
	}

	public static String transformU(String text) {
		throw refused("transformU");
	}
}
