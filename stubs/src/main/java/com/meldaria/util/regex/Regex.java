// Replacement for com.meldaria.util.regex.Regex: a compiled regular expression over java.util.regex.
package com.meldaria.util.regex;

import java.util.regex.Pattern;

public class Regex {

	private final Pattern pattern;

	private Regex(Pattern pattern) {
		this.pattern = pattern;
	}

	public static Regex compile(String regex) {
		return new Regex(Pattern.compile(regex));
	}

	/** flags as java.util.regex.Pattern. */
	public static Regex compile(String regex, int flags) {
		return new Regex(Pattern.compile(regex, flags));
	}

	/** The implementation name is a preference only; java.util.regex is always used. */
	public static Regex compile(String regex, int flags, String implementation) {
		return compile(regex, flags);
	}

	public RegexMatcher matcher(CharSequence text) {
		return new RegexMatcher(pattern.matcher(text));
	}
}
