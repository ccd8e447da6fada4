// Replacement for com.meldaria.util.regex.RegexUtils: regular-expression helpers written from the callers.
package com.meldaria.util.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

	/** Called for each match: the matched text and its bounds. */
	public static abstract class GroupIterator {
		public abstract void next(String group, int start, int end);
	}

	/** Every match of the expression in the text. */
	public static List<String> matcher(String regex, String text) {
		return matcher(regex, text, 0);
	}

	public static List<String> matcher(String regex, String text, int flags) {
		List<String> result = new ArrayList<String>();
		if (text == null) {
			return result;
		}
		Matcher m = Pattern.compile(regex, flags).matcher(text);
		while (m.find()) {
			result.add(m.group());
		}
		return result;
	}

	public static void groupIterate(String regex, CharSequence text, GroupIterator iterator) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		while (m.find()) {
			iterator.next(m.group(), m.start(), m.end());
		}
	}
}
