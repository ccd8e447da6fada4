/*
 * IPI situation codes: 0 and 49 for entries, 50 and 99 for exits.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public interface SituacaoTributariaIPI {

	public static final int ENTRADA_RECUPERACAO_CREDITO = 0;
	public static final int OUTRAS_ENTRADAS = 49;
	public static final int SAIDA_TRIBUTADA = 50;
	public static final int OUTRAS_SAIDAS = 99;

}
