/*
 * Declares ten one-letter string constants for NFe status codes; all letters differ, so each code
 * identifies one constant.
 */
package br.com.meldaria.modelcore.comercial;

public interface StatusNFE {
	String DENEGADA = "D";
	String APROVADA = "A";
	String AGUARDANDO_AUTORIZACAO = "E";
	String ENVIADA = "I";
	String AGUARDANDO_CORRECAO = "R";
	String COM_ERRO_VALIDACAO = "V";
	String PENDENTE_RETORNO = "P";
	String ENVIADA_DPEC = "S";
	String LOTE_REJEITADO = "L";
	String NAO_ENVIADA = "N";
}
