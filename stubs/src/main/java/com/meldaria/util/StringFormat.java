// Replacement for com.meldaria.util.StringFormat: fills '#' masks with the characters of a value.
package com.meldaria.util;

public class StringFormat {

	private String pattern;

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String format(String value) {
		return format(value, pattern);
	}

	/**
	 * Each '#' of the mask takes the next character of the value; other mask characters are written as they are.
	 * A value shorter than the '#' count is padded on the left (zeros for digits, else spaces).
	 */
	public String format(String value, String mask) {
		if (value == null) {
			return null;
		}
		if (mask == null) {
			return value;
		}
		int slots = 0;
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) == '#') {
				slots++;
			}
		}
		String v = value;
		if (v.length() < slots) {
			v = StringUtils.padl(v, slots, StringUtils.isNumeric(v) ? '0' : ' ');
		}
		StringBuilder b = new StringBuilder();
		int j = 0;
		for (int i = 0; i < mask.length(); i++) {
			char c = mask.charAt(i);
			if (c == '#') {
				if (j < v.length()) {
					b.append(v.charAt(j++));
				}
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
