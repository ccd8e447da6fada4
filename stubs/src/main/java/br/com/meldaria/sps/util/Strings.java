// Replacement for br.com.meldaria.sps.util.Strings (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.util;

public class Strings {

	private Strings() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
