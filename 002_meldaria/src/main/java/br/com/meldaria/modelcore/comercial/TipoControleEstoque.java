package br.com.meldaria.modelcore.comercial;

/**
 * Package-private, non-final fields. Reassigning one changes it for every caller.
 */
class TipoControleEstoque {
	static String semControleAdicional = "N";
	
	/**
	 * Produto controlado por lote simples.
	 */
	static String controlePorLote = "L";
	
	static String controlePorSerie = "E";
	
	/**
	 * Controla por lista de lotes/séries.
	 */
	static String controlePorLista = "S";
}
