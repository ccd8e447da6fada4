/*
 * Declares five one-letter string constants for ICMS calculation modes; the codes run A to D and
 * then G.
 */
package br.com.meldaria.modelcore.comercial;

public abstract interface TipoCalculoICMS {
	public static final String NAO_CALCULA_NAO_DIGITA = "A";
	public static final String NAO_CALCULA_DIGITA = "B";
	public static final String CALCULA_NAO_DIGITA = "C";
	public static final String CALCULA_DIGITA = "D";
	public static final String CALCULA_NA_CONFIRMACAO = "G";
}
