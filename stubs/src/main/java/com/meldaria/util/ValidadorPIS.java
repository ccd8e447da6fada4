// Replacement for com.meldaria.util.ValidadorPIS: check digit of PIS/PASEP/NIT numbers.
package com.meldaria.util;

public class ValidadorPIS {

	private static final int[] WEIGHTS = { 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

	public static boolean isValid(String pis) {
		String d = StringUtils.onlyNumber(StringUtils.getNullAsEmpty(pis));
		if (d.length() != 11 || d.chars().distinct().count() == 1) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 10; i++) {
			sum += (d.charAt(i) - '0') * WEIGHTS[i];
		}
		int dv = 11 - sum % 11;
		if (dv >= 10) {
			dv = 0;
		}
		return dv == d.charAt(10) - '0';
	}
}
