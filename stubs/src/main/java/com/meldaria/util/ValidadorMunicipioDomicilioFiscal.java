// Replacement for com.meldaria.util.ValidadorMunicipioDomicilioFiscal: check digit of IBGE municipality codes.
package com.meldaria.util;

import java.math.BigDecimal;

public class ValidadorMunicipioDomicilioFiscal {

	/** Seven digits whose last one is the IBGE check digit (weights 1,2 over the first six, digits of products summed). */
	public static boolean isValid(BigDecimal codigo) {
		if (codigo == null) {
			return false;
		}
		String d = codigo.toPlainString();
		if (d.length() != 7 || !StringUtils.isNumeric(d)) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 6; i++) {
			int p = (d.charAt(i) - '0') * (i % 2 == 0 ? 1 : 2);
			sum += p / 10 + p % 10;
		}
		int dv = (10 - sum % 10) % 10;
		return dv == d.charAt(6) - '0';
	}

	/** As isValid; zero (no municipality) is accepted. */
	public static boolean isValidForTable(BigDecimal codigo) {
		return codigo == null || codigo.signum() == 0 || isValid(codigo);
	}
}
