// Replacement for br.com.meldaria.skw.environment.utils.VersionPattern (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version shapes: "4.2", "4.2.10", "4.2.10b35".
 */
public enum VersionPattern {
	MAJOR_MINOR("(\\d+)\\.(\\d+)"),
	MAJOR_MINOR_RELEASE("(\\d+)\\.(\\d+)\\.(\\d+)"),
	MAJOR_MINOR_RELEASE_b_BUILD("(\\d+)\\.(\\d+)\\.(\\d+)b(\\d+)");

	private final Pattern pattern;

	VersionPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	/**
	 * The first part of the text in this shape (e.g. MAJOR_MINOR of "4.2.10b35" is "4.2"), or null.
	 */
	public String parse(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = pattern.matcher(text);
		return m.find() ? m.group() : null;
	}

	/**
	 * The numbers of the text in this shape, or null.
	 */
	int[] numbers(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = pattern.matcher(text);
		if (!m.find()) {
			return null;
		}
		int[] n = new int[m.groupCount()];
		for (int i = 0; i < n.length; i++) {
			n[i] = Integer.parseInt(m.group(i + 1));
		}
		return n;
	}
}
