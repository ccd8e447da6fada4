/*
 * Maps each of the four boleto types to a fixed one-letter code that getSigla returns.
 */
package br.com.meldaria.modelcore.comercial.enums;

public enum TipoBoletoEnum {
    AVANCADO("A"),
    CNAB("P"),
    PIX("I"),
    RAPIDO("R");

    private String sigla;

    TipoBoletoEnum(String sigla) {
        this.sigla = sigla;
    }

    public String getSigla() {
        return sigla;
    }

}
