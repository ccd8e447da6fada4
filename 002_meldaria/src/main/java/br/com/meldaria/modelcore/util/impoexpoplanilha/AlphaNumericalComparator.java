/*
 * Orders import notifications by sheet name and then by cell id. Both strings are walked side by
 * side. Where both sides reach a digit, the whole digit runs are compared by numeric value; other
 * characters compare by their code. A null name sorts before any non-null one. For example, "A2"
 * against "A10" matches 'A', then compares 2 with 10, so "A2" comes first.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders import notifications by sheet and then by cell, comparing runs of digits by their value,
 * so cell "A2" comes before "A10".
 */
public class AlphaNumericalComparator implements Comparator<NotificacaoImportacao> {

	@Override
	public int compare(NotificacaoImportacao n1, NotificacaoImportacao n2) {
		int cmp = compareText(n1.getNomeAba(), n2.getNomeAba());
		if (cmp != 0) {
			return cmp;
		}
		return compareText(n1.getIdCelula(), n2.getIdCelula());
	}

	private static int compareText(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int endI = i;
				while (endI < s1.length() && Character.isDigit(s1.charAt(endI))) {
					endI++;
				}
				int endJ = j;
				while (endJ < s2.length() && Character.isDigit(s2.charAt(endJ))) {
					endJ++;
				}
				// BigInteger keeps a run of any length from overflowing. Runs such as "007" and
				// "7" count as equal, and the walk then goes on past both.
				int cmp = new BigInteger(s1.substring(i, endI)).compareTo(new BigInteger(s2.substring(j, endJ)));
				if (cmp != 0) {
					return cmp;
				}
				i = endI;
				j = endJ;
			} else {
				if (c1 != c2) {
					return Character.compare(c1, c2);
				}
				i++;
				j++;
			}
		}
		// Once one string runs out, the one with more characters left is greater: "A" against "A1"
		// gives 0 - 1 = -1.
		return (s1.length() - i) - (s2.length() - j);
	}
}
