/*
 * Defines four constants, each holding a fixed string code from "1" to "4" that the constructor
 * stores and getValue returns.
 */
package br.com.meldaria.modelcore.util.enuns;

public enum PrioridadeConfiguracaoDocumento {

	MODELO("1"), PEDIDO_XML_MODELO("2"), PEDIDO_XML_PEDIDO_LIGADO_MANUAL("3"), PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO("4"),
	;
    
	private String value;

    PrioridadeConfiguracaoDocumento(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
