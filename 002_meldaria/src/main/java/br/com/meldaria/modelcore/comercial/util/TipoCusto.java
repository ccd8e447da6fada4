/*
 * Enumerates cost types, each carrying the fixed string code that getValue returns; for example
 * CUSTO_MEDIO gives "CUSMED".
 */
package br.com.meldaria.modelcore.comercial.util;

public enum TipoCusto {
	CUSTO_REPOSICAO("CUSREP"), CUSTO_GERENCIAL("CUSGER"), CUSTO_VARIAVEL("CUSVARIAVEL"), CUSTO_MEDIO_SEM_ICMS(
			"CUSSEMICM"), CUSTO_MEDIO_COM_ICMS("CUSMEDICM"), ENTRADA_SEM_ICMS(
			"ENTRADASEMICMS"), ENTRADA_COM_ICMS("ENTRADACOMICMS"), CUSTO_MEDIO("CUSMED");
	
	private String value;
	
	private TipoCusto(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
