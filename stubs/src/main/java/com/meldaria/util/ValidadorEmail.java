// Replacement for com.meldaria.util.ValidadorEmail: syntax check of e-mail addresses.
package com.meldaria.util;

import java.util.regex.Pattern;

public class ValidadorEmail {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+$");

	/** One address, or several separated by ',' or ';'. */
	public static boolean isValid(String email) {
		if (StringUtils.isEmpty(email)) {
			return false;
		}
		for (String part : email.split("[,;]")) {
			if (!EMAIL.matcher(part.trim()).matches()) {
				return false;
			}
		}
		return true;
	}
}
