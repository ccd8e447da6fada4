/*
 * Pairs each named NFS-e error or status case with a fixed code string, read through getValue; the
 * NOTA_CONTROL entries share the type with the other codes.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum ErrosTrataveisAbrasf {

	RPS_NAO_ENVIADO("E004"),
	NFSE_POR_RPS_NAO_ENCONTRADA("E089"),
	RPS_JA_INFORMADO("E010"),
	NFSE_JA_CANCELADA("E079"),
	NFSE_ESPERANDO_ASSINATURA("I2"),
	NOTA_CONTROL_CANCELAMENTO_OK("2"),
	NOTA_CONTROL_RPS_NAO_ENVIADO("L014");
	
	private String value;
	
	ErrosTrataveisAbrasf(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
