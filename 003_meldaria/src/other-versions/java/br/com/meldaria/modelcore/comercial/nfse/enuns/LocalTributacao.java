/*
 * Maps each taxation-place option to the single-letter code that getValue returns, with X for
 * INDETERMINADO.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum LocalTributacao {
	CIDADE_PRESTADOR        ("P"),
    CIDADE_TOMADOR          ("T"),
    CIDADE_PRESTACAO        ("E"),
    INDETERMINADO           ("X");
    
    private String value;
    LocalTributacao(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
