/*
 * Pairs each CTe type with a one-letter code returned by getTipo; there is no code-to-constant
 * lookup.
 */
package br.com.meldaria.modelcore.comercial;

public enum TipoCTe {
    COMPLEMENTAR("C"), NORMAL("N"), SUBSTITUICAO("S"), ANULACAO("A");

    private String tipo;

    TipoCTe(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }
}
