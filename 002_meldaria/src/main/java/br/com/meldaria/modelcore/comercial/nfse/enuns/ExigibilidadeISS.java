/*
 * Integer codes for ISS exigibility. The codes run from 1 to 7 in declaration order, but getValue
 * returns the stored number, not the ordinal.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum ExigibilidadeISS {
	EXIGIVEL(1),
	NAO_INCIDENCIA(2),
	ISENCAO(3),
	EXPORTACAO(4),
	IMUNIDADE(5),
	EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL(6),
	EXIGIBILIDADE_SUSPENSA_POR_PROCESSO_ADMINISTRATIVO(7);
	
	private int value;

	private ExigibilidadeISS(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
