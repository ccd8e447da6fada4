// Replacement for br.com.meldaria.skw.environment.utils.SkwVersion (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

/**
 * A system version, compared number by number ("4.2.10b35" &gt; "4.2.10b7"). Versions whose text starts
 * with "des" are development builds.
 */
public class SkwVersion implements Comparable<SkwVersion> {

	private final String text;
	private final int[] numbers;

	public SkwVersion(String text) {
		this(text, guess(text));
	}

	public SkwVersion(String text, VersionPattern pattern) {
		this.text = text;
		int[] n = pattern.numbers(text);
		if (n == null) {
			throw new IllegalArgumentException("Version '" + text + "' is not of the form " + pattern);
		}
		this.numbers = n;
	}

	private static VersionPattern guess(String text) {
		for (VersionPattern p : new VersionPattern[] { VersionPattern.MAJOR_MINOR_RELEASE_b_BUILD, VersionPattern.MAJOR_MINOR_RELEASE, VersionPattern.MAJOR_MINOR }) {
			if (p.parse(text) != null) {
				return p;
			}
		}
		throw new IllegalArgumentException("Not a version: " + text);
	}

	public boolean isDesenvolvimento() {
		return text != null && text.trim().toLowerCase().startsWith("des");
	}

	public int compareTo(SkwVersion o) {
		int n = Math.max(numbers.length, o.numbers.length);
		for (int i = 0; i < n; i++) {
			int a = i < numbers.length ? numbers[i] : 0;
			int b = i < o.numbers.length ? o.numbers[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SkwVersion && compareTo((SkwVersion) o) == 0;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(numbers);
	}

	@Override
	public String toString() {
		return text;
	}
}
