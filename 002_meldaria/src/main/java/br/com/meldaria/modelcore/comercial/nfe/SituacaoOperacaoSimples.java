/*
 * Integer codes for the operation situation under the Simples scheme: the 1xx codes, their 2xx
 * counterparts with ST, and 300, 400, 500 and 900.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public interface SituacaoOperacaoSimples {

	public static final int COM_PERMISSAO_CREDITO = 101;
	public static final int SEM_PERMISSAO_CREDITO = 102;
	public static final int ISENTO = 103;
	public static final int IMUNE = 300;
	public static final int NAO_TRIBUTADO_PELO_SIMPLES = 400;
	/**
	 * Each 2xx code mirrors the 1xx code with the same last digit.
	 */
	public static final int COM_PERMISSAO_CREDITO_ST = 201;
	public static final int SEM_PERMISSAO_CREDITO_ST = 202;
	public static final int ISENTO_ST = 203;
	public static final int ANTECIPADO_OU_ST = 500;
	public static final int OUTROS = 900; // Utilizar para acobertar situações ainda não previstas

}
