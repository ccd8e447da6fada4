/*
 * String codes for the ABRASF error and status situations the calling code handles. Because the
 * values are compared as exact strings, "E079" and "E79" are distinct entries.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum ErrosTrataveisAbrasf {
	
	RPS_NAO_ENVIADO("E004"),
	NFSE_POR_RPS_NAO_ENCONTRADA("E089"),
	RPS_JA_INFORMADO("E010"),
	NFSE_JA_CANCELADA("E079"),
	NFSE_ESPERANDO_ASSINATURA("I2"),
	NOTA_CONTROL_CANCELAMENTO_OK("2"),
	NOTA_CONTROL_RPS_NAO_ENVIADO("L014"),
	NFSE_JA_CANCELADA_FINTELISS("E79"),
	ESSE_RPS_NAO_CONSTA_EM_NOSSA_BASE_DE_DADOS("E091");
	
	private String value;
	
	ErrosTrataveisAbrasf(String value) {
		this.value=value;
	}

	public String getValue() {
		return value;
	}
	
}
