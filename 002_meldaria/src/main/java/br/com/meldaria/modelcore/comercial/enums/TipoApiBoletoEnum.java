/*
 * Maps each boleto API type to a fixed one-letter code that getSigla returns.
 */
package br.com.meldaria.modelcore.comercial.enums;

public enum TipoApiBoletoEnum {
    API_BANCO("B"),
    PJ_BANK("R");

    private String sigla;

    TipoApiBoletoEnum(String sigla) {
        this.sigla = sigla;
    }

    public String getSigla() {
        return sigla;
    }

}
