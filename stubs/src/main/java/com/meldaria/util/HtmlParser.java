// Replacement for com.meldaria.util.HtmlParser: keeps HTML markup, escapes other angle brackets.
package com.meldaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlParser {

	private static final Pattern TAG = Pattern.compile("<\\s*/?\\s*([A-Za-z][A-Za-z0-9]*)\\b[^<>]*>");

	private static final java.util.Set<String> HTML = new java.util.HashSet<String>(java.util.Arrays.asList("a", "b", "i", "u", "p", "br",
			"div", "span", "font", "strong", "em", "ul", "ol", "li", "table", "tr", "td", "th", "thead", "tbody", "img", "h1", "h2", "h3",
			"h4", "h5", "h6", "hr", "small", "big", "sub", "sup", "pre", "code", "center", "html", "body", "head", "title", "style"));

	/** Text between '<' and '>' that is not an HTML tag is written with &lt; and &gt;. */
	public static String replaceNonHtmlTags(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		Matcher m = TAG.matcher(text);
		int last = 0;
		while (m.find()) {
			b.append(escape(text.substring(last, m.start())));
			if (HTML.contains(m.group(1).toLowerCase())) {
				b.append(m.group());
			} else {
				b.append(escape(m.group()));
			}
			last = m.end();
		}
		b.append(escape(text.substring(last)));
		return b.toString();
	}

	private static String escape(String s) {
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}
}
