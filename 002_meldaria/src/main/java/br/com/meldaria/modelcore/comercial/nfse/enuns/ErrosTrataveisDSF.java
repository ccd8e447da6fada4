/*
 * String codes for four handled DSF errors, each exposed through getValue.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum ErrosTrataveisDSF {
	
	LOTE_NAO_ENVIADO("1105"),
	RPS_JA_INFORMADO("218"),
	LOTE_EM_PROCESSAMENTO("203"),
	NFSE_JA_CANCELADA("1301");
	
	private String value;
	
	ErrosTrataveisDSF(String value) {
		this.value=value;
	}

	public String getValue() {
		return value;
	}
	
}
