/*
 * Gives each document configuration priority a numeric string code, "1" through "6", read back
 * through getValue.
 */
package br.com.meldaria.modelcore.util.enuns;

public enum PrioridadeConfiguracaoDocumento {
	MODELO("1"),
	PEDIDO_XML_MODELO("2"),
	PEDIDO_XML_PEDIDO_LIGADO_MANUAL("3"),
	PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO("4"),
	XML("5"),
	PEDIDO_XML_PEDIDO_LIGADO_MANUAL_RATEIO("6");

	private PrioridadeConfiguracaoDocumento(final String value) {
		this.value = value;
	}

	private String value;

	public String getValue() {
		return value;
	}
}
