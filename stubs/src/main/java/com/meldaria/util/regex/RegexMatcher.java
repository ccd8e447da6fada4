// Replacement for com.meldaria.util.regex.RegexMatcher: a matcher of a Regex over java.util.regex.
package com.meldaria.util.regex;

import java.util.regex.Matcher;

public class RegexMatcher {

	private final Matcher matcher;

	RegexMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	public boolean find() {
		return matcher.find();
	}

	public boolean matches() {
		return matcher.matches();
	}

	/** Starts again over the text (also after the text was changed in place). */
	public RegexMatcher reset() {
		matcher.reset();
		return this;
	}

	public int start() {
		return matcher.start();
	}

	public int start(int group) {
		return matcher.start(group);
	}

	public int end() {
		return matcher.end();
	}

	public int end(int group) {
		return matcher.end(group);
	}

	public String group() {
		return matcher.group();
	}

	public String group(int group) {
		return matcher.group(group);
	}
}
