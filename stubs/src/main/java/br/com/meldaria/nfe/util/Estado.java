// Replacement for br.com.meldaria.nfe.util.Estado (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.util;

import br.com.meldaria.nfe.exception.IlegalUfException;

/**
 * The states' IBGE codes.
 */
public class Estado {

	private static final String[] SIGLAS = { "RO", "AC", "AM", "RR", "PA", "AP", "TO", "MA", "PI", "CE", "RN", "PB", "PE", "AL", "SE", "BA", "MG", "ES",
			"RJ", "SP", "PR", "SC", "RS", "MS", "MT", "GO", "DF" };
	private static final int[] CODIGOS = { 11, 12, 13, 14, 15, 16, 17, 21, 22, 23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 35, 41, 42, 43, 50, 51, 52, 53 };

	private Estado() {
	}

	/**
	 * The state's letters for its IBGE code (91 is the national environment, "AN").
	 */
	public static String getSiglaEstado(int codigo) {
		if (codigo == 91) {
			return "AN";
		}
		for (int i = 0; i < CODIGOS.length; i++) {
			if (CODIGOS[i] == codigo) {
				return SIGLAS[i];
			}
		}
		throw new IllegalArgumentException("Unknown state code: " + codigo);
	}

	/**
	 * The IBGE code of the state ("AN" gives 91).
	 */
	public static int getCodigoEstado(String sigla) throws IlegalUfException {
		if (sigla != null) {
			String s = sigla.trim().toUpperCase();
			if ("AN".equals(s)) {
				return 91;
			}
			for (int i = 0; i < SIGLAS.length; i++) {
				if (SIGLAS[i].equals(s)) {
					return CODIGOS[i];
				}
			}
		}
		throw new IlegalUfException("Unknown state: " + sigla);
	}
}
