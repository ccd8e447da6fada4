/*
 * Numeric string codes for three handled Infisc errors. The trailing semicolon ends the constant
 * list.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum ErrosTrataveisInfisc {

    NFSE_JA_CANCELADA("3619"),
    NFSE_NAO_ENCONTRADA("1256"),
    NFSE_JA_EMITIDA("1159"),
    ;

    private String value;

    ErrosTrataveisInfisc(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
