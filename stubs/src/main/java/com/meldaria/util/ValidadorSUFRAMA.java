// Replacement for com.meldaria.util.ValidadorSUFRAMA: check digit of SUFRAMA registrations (8 or 9 digits, modulo 11).
package com.meldaria.util;

public class ValidadorSUFRAMA {

	public static boolean isValid(String inscricao) {
		String d = StringUtils.onlyNumber(StringUtils.getNullAsEmpty(inscricao));
		if (d.length() == 8) {
			d = "0" + d;
		}
		if (d.length() != 9) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 8; i++) {
			sum += (d.charAt(i) - '0') * (9 - i);
		}
		int r = sum % 11;
		int dv = r < 2 ? 0 : 11 - r;
		return dv == d.charAt(8) - '0';
	}
}
