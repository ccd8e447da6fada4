// Replacement for org.brazilutils.br.uf.ie.InscricaoEstadual (Brazilian utilities library, not served by any registry).
// Check digits as each state's tax authority publishes them.
package org.brazilutils.br.uf.ie;

import org.brazilutils.br.uf.UF;

/**
 * A state registration number (inscricao estadual) of one state, with its check-digit rules.
 * Punctuation in the number is ignored.
 */
public class InscricaoEstadual {

	private final UF uf;
	private String number;

	public InscricaoEstadual(UF uf) {
		this.uf = uf;
	}

	public UF getUf() {
		return uf;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The usual number of digits of a registration of this state.
	 */
	public int defaultDigitCount() {
		switch (uf) {
		case AC: case DF: case MG:
			return 13;
		case RO:
			return 14;
		case SP:
			return 12;
		case MT:
			return 11;
		case PR: case RS:
			return 10;
		case RJ:
			return 8;
		default:
			return 9;
		}
	}

	public boolean isValid() {
		if (number == null) {
			return false;
		}
		String raw = number.trim().toUpperCase();
		if (uf == UF.SP && raw.startsWith("P")) {
			String d = digits(raw.substring(1));
			return d.length() == 12 && validSpRural(d);
		}
		String d = digits(raw);
		if (d.isEmpty() || raw.replaceAll("[\\s./-]", "").length() != d.length()) {
			return false;
		}
		switch (uf) {
		case AC: return validAc(d);
		case AL: return validAl(d);
		case AM: return validAm(d);
		case AP: return validAp(d);
		case BA: return validBa(d);
		case CE: case PB: case PI: case SE: return d.length() == 9 && dv(d, 8, weightsDown(9, 8)) == digit(d, 8);
		case DF: return validDf(d);
		case ES: case MA: case PA: case SC: return validMod11Low(d);
		case GO: return validGo(d);
		case MG: return validMg(d);
		case MS: return validMs(d);
		case MT: return validMt(d);
		case PE: return validPe(d);
		case PR: return validPr(d);
		case RJ: return d.length() == 8 && mod11Low(sum(d, 7, new int[] { 2, 7, 6, 5, 4, 3, 2 })) == digit(d, 7);
		case RN: return validRn(d);
		case RO: return validRo(d);
		case RR: return validRr(d);
		case RS: return d.length() == 10 && dv(d, 9, new int[] { 2, 9, 8, 7, 6, 5, 4, 3, 2 }) == digit(d, 9);
		case SP: return validSp(d);
		case TO: return validTo(d);
		default: return false;
		}
	}

	// --- helpers

	private static String digits(String s) {
		return s.replaceAll("\\D", "");
	}

	private static int digit(String d, int i) {
		return d.charAt(i) - '0';
	}

	private static int[] weightsDown(int from, int count) {
		int[] w = new int[count];
		for (int i = 0; i < count; i++) {
			w[i] = from - i;
		}
		return w;
	}

	private static int sum(String d, int count, int[] weights) {
		int s = 0;
		for (int i = 0; i < count; i++) {
			s += digit(d, i) * weights[i];
		}
		return s;
	}

	/** 11 - (sum mod 11), 0 when that is 10 or 11. */
	private static int dv(String d, int count, int[] weights) {
		int r = 11 - sum(d, count, weights) % 11;
		return r >= 10 ? 0 : r;
	}

	/** 0 when sum mod 11 is 0 or 1, else 11 - remainder. */
	private static int mod11Low(int sum) {
		int r = sum % 11;
		return r <= 1 ? 0 : 11 - r;
	}

	private static boolean validMod11Low(String d) {
		return d.length() == 9 && mod11Low(sum(d, 8, weightsDown(9, 8))) == digit(d, 8);
	}

	private static final int[] W13_1 = { 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
	private static final int[] W13_2 = { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

	private static boolean validAc(String d) {
		return d.length() == 13 && d.startsWith("01") && dv(d, 11, W13_1) == digit(d, 11) && dv(d, 12, W13_2) == digit(d, 12);
	}

	private static boolean validDf(String d) {
		return d.length() == 13 && d.startsWith("07") && dv(d, 11, W13_1) == digit(d, 11) && dv(d, 12, W13_2) == digit(d, 12);
	}

	private static boolean validAl(String d) {
		if (d.length() != 9 || !d.startsWith("24")) {
			return false;
		}
		int r = (sum(d, 8, weightsDown(9, 8)) * 10) % 11;
		return (r == 10 ? 0 : r) == digit(d, 8);
	}

	private static boolean validAm(String d) {
		if (d.length() != 9) {
			return false;
		}
		int s = sum(d, 8, weightsDown(9, 8));
		int v = s < 11 ? 11 - s : mod11Low(s);
		return v == digit(d, 8);
	}

	private static boolean validAp(String d) {
		if (d.length() != 9 || !d.startsWith("03")) {
			return false;
		}
		long n = Long.parseLong(d.substring(0, 8));
		int p = 0;
		int dd = 0;
		if (n >= 3000001L && n <= 3017000L) {
			p = 5;
		} else if (n >= 3017001L && n <= 3019022L) {
			p = 9;
			dd = 1;
		}
		int r = 11 - (p + sum(d, 8, weightsDown(9, 8))) % 11;
		int v = r == 10 ? 0 : r == 11 ? dd : r;
		return v == digit(d, 8);
	}

	private static boolean validBa(String d) {
		int len = d.length();
		if (len != 8 && len != 9) {
			return false;
		}
		int key = digit(d, len == 8 ? 0 : 1);
		boolean mod10 = key <= 5 || key == 8;
		int body = len - 2;
		int d2 = baDv(sum(d, body, weightsDown(body + 1, body)), mod10);
		if (d2 != digit(d, len - 1)) {
			return false;
		}
		int s1 = sum(d, body, weightsDown(body + 2, body)) + d2 * 2;
		return baDv(s1, mod10) == digit(d, len - 2);
	}

	private static int baDv(int sum, boolean mod10) {
		if (mod10) {
			int r = sum % 10;
			return r == 0 ? 0 : 10 - r;
		}
		return mod11Low(sum);
	}

	private static boolean validGo(String d) {
		if (d.length() != 9) {
			return false;
		}
		String prefix = d.substring(0, 2);
		if (!(prefix.equals("10") || prefix.equals("11") || prefix.equals("15") || prefix.charAt(0) == '2')) {
			return false;
		}
		long n = Long.parseLong(d.substring(0, 8));
		if (n == 11094402L) {
			return digit(d, 8) == 0 || digit(d, 8) == 1;
		}
		int r = sum(d, 8, weightsDown(9, 8)) % 11;
		int v = r == 0 ? 0 : r == 1 ? ((n >= 10103105L && n <= 10119997L) ? 1 : 0) : 11 - r;
		return v == digit(d, 8);
	}

	private static boolean validMg(String d) {
		if (d.length() != 13) {
			return false;
		}
		String base = d.substring(0, 3) + "0" + d.substring(3, 11);
		int s = 0;
		for (int i = 0; i < base.length(); i++) {
			int p = digit(base, i) * (i % 2 == 0 ? 1 : 2);
			s += p / 10 + p % 10;
		}
		int d1 = (10 - s % 10) % 10;
		if (d1 != digit(d, 11)) {
			return false;
		}
		int s2 = sum(d, 12, new int[] { 3, 2, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 });
		return mod11Low(s2) == digit(d, 12);
	}

	private static boolean validMs(String d) {
		if (d.length() != 9 || !(d.startsWith("28") || d.startsWith("50"))) {
			return false;
		}
		int r = sum(d, 8, weightsDown(9, 8)) % 11;
		int v = r == 0 ? 0 : (11 - r > 9 ? 0 : 11 - r);
		return v == digit(d, 8);
	}

	private static boolean validMt(String d) {
		if (d.length() > 11) {
			return false;
		}
		String p = "00000000000".substring(d.length()) + d;
		return mod11Low(sum(p, 10, new int[] { 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 })) == digit(p, 10);
	}

	private static boolean validPe(String d) {
		if (d.length() == 9) {
			return mod11Low(sum(d, 7, weightsDown(8, 7))) == digit(d, 7) && mod11Low(sum(d, 8, weightsDown(9, 8))) == digit(d, 8);
		}
		if (d.length() == 14) {
			int r = 11 - sum(d, 13, new int[] { 5, 4, 3, 2, 1, 9, 8, 7, 6, 5, 4, 3, 2 }) % 11;
			return (r > 9 ? r - 10 : r) == digit(d, 13);
		}
		return false;
	}

	private static boolean validPr(String d) {
		return d.length() == 10 && mod11Low(sum(d, 8, new int[] { 3, 2, 7, 6, 5, 4, 3, 2 })) == digit(d, 8)
				&& mod11Low(sum(d, 9, new int[] { 4, 3, 2, 7, 6, 5, 4, 3, 2 })) == digit(d, 9);
	}

	private static boolean validRn(String d) {
		if ((d.length() != 9 && d.length() != 10) || !d.startsWith("20")) {
			return false;
		}
		int n = d.length() - 1;
		int r = (sum(d, n, weightsDown(n + 1, n)) * 10) % 11;
		return (r == 10 ? 0 : r) == digit(d, n);
	}

	private static boolean validRo(String d) {
		if (d.length() == 14) {
			int r = 11 - sum(d, 13, new int[] { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 }) % 11;
			return (r >= 10 ? r - 10 : r) == digit(d, 13);
		}
		if (d.length() == 9) {
			String s = d.substring(3);
			int r = 11 - sum(s, 5, new int[] { 6, 5, 4, 3, 2 }) % 11;
			return (r >= 10 ? r - 10 : r) == digit(d, 8);
		}
		return false;
	}

	private static boolean validRr(String d) {
		return d.length() == 9 && d.startsWith("24") && sum(d, 8, new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }) % 9 == digit(d, 8);
	}

	private static boolean validSp(String d) {
		if (d.length() != 12) {
			return false;
		}
		int d1 = sum(d, 8, new int[] { 1, 3, 4, 5, 6, 7, 8, 10 }) % 11 % 10;
		int d2 = sum(d, 11, new int[] { 3, 2, 10, 9, 8, 7, 6, 5, 4, 3, 2 }) % 11 % 10;
		return d1 == digit(d, 8) && d2 == digit(d, 11);
	}

	private static boolean validSpRural(String d) {
		return sum(d, 8, new int[] { 1, 3, 4, 5, 6, 7, 8, 10 }) % 11 % 10 == digit(d, 8);
	}

	private static boolean validTo(String d) {
		String s = d;
		if (d.length() == 11) {
			String kind = d.substring(2, 4);
			if (!(kind.equals("01") || kind.equals("02") || kind.equals("03") || kind.equals("99"))) {
				return false;
			}
			s = d.substring(0, 2) + d.substring(4);
		}
		if (s.length() != 9) {
			return false;
		}
		int r = sum(s, 8, weightsDown(9, 8)) % 11;
		return (r < 2 ? 0 : 11 - r) == digit(s, 8);
	}
}
