/*
 * Maps each ISS nature option used with SIGISS to its two-letter lowercase code, returned by
 * getValue.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaISSSigiss {
    TRIBUTADO_PRESTADOR ("tp"),
    TRIBUTADO_TOMADOR    ("tt"),
    ISENTA                 ("is"),
    IMUNE                 ("im"),
    NAO_TRIBUTADA        ("nt");
    
    private String value;
    NaturezaISSSigiss(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
