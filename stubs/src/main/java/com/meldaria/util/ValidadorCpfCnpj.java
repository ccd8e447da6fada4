// Replacement for com.meldaria.util.ValidadorCpfCnpj: check digits of CPF (type 1) and CNPJ (type 2).
package com.meldaria.util;

public class ValidadorCpfCnpj {

	public static final int CPF = 1;

	public static final int CNPJ = 2;

	private int typenumber;

	private String number;

	private String message;

	public ValidadorCpfCnpj() {
	}

	/** The kind follows the number of digits (11 CPF, else CNPJ). */
	public ValidadorCpfCnpj(String number) {
		setNumber(number);
		String d = StringUtils.onlyNumber(StringUtils.getNullAsEmpty(number));
		setTypenumber(d.length() == 11 ? CPF : CNPJ);
	}

	public void setTypenumber(int typenumber) {
		this.typenumber = typenumber;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/** Why the last isValid() failed. */
	public String getMessage() {
		return message;
	}

	public boolean isValid() {
		String d = StringUtils.onlyNumber(StringUtils.getNullAsEmpty(number));
		if (typenumber == CPF) {
			if (d.length() != 11 || allSame(d)) {
				message = "CPF inválido: " + number;
				return false;
			}
			boolean ok = digit(d.substring(0, 9), 10) == d.charAt(9) - '0' && digit(d.substring(0, 10), 11) == d.charAt(10) - '0';
			message = ok ? null : "CPF inválido: " + number;
			return ok;
		}
		if (d.length() != 14 || allSame(d)) {
			message = "CNPJ inválido: " + number;
			return false;
		}
		boolean ok = cnpjDigit(d.substring(0, 12)) == d.charAt(12) - '0' && cnpjDigit(d.substring(0, 13)) == d.charAt(13) - '0';
		message = ok ? null : "CNPJ inválido: " + number;
		return ok;
	}

	private static boolean allSame(String d) {
		for (int i = 1; i < d.length(); i++) {
			if (d.charAt(i) != d.charAt(0)) {
				return false;
			}
		}
		return true;
	}

	private static int digit(String base, int firstWeight) {
		int sum = 0;
		for (int i = 0; i < base.length(); i++) {
			sum += (base.charAt(i) - '0') * (firstWeight - i);
		}
		int r = sum % 11;
		return r < 2 ? 0 : 11 - r;
	}

	private static int cnpjDigit(String base) {
		int sum = 0;
		int weight = 2;
		for (int i = base.length() - 1; i >= 0; i--) {
			sum += (base.charAt(i) - '0') * weight;
			weight = weight == 9 ? 2 : weight + 1;
		}
		int r = sum % 11;
		return r < 2 ? 0 : 11 - r;
	}
}
