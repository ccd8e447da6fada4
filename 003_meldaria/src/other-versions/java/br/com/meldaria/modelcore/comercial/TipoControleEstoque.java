/*
 * Holds the stock control codes: N for no additional control and L for lot control.
 */
package br.com.meldaria.modelcore.comercial;

class TipoControleEstoque {
	static String semControleAdicional = "N";
	static String controlePorLote = "L";
}
