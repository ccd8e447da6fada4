// Replacement for com.meldaria.util.NumeroTelefone: splits a phone number into area code and number.
package com.meldaria.util;

public class NumeroTelefone {

	/** Area code (0 when the number has none). */
	public final int ddd;

	public final long numero;

	public NumeroTelefone(int ddd, long numero) {
		this.ddd = ddd;
		this.numero = numero;
	}

	/** Digits only are read: 10 or 11 digits carry the area code (a leading 0 is dropped); null when unreadable. */
	public static NumeroTelefone parse(String text) {
		String d = StringUtils.onlyNumber(StringUtils.getNullAsEmpty(text));
		if (d.length() > 11 && d.startsWith("0")) {
			d = d.replaceFirst("^0+", "");
		}
		if (d.length() == 11 && d.startsWith("0")) {
			d = d.substring(1);
		}
		if (d.length() >= 10 && d.length() <= 11) {
			return new NumeroTelefone(Integer.parseInt(d.substring(0, 2)), Long.parseLong(d.substring(2)));
		}
		if (d.length() >= 8 && d.length() <= 9) {
			return new NumeroTelefone(0, Long.parseLong(d));
		}
		return null;
	}
}
