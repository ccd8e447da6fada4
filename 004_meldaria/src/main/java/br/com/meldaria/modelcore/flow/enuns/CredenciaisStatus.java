/*
 * Credential status values, each with the one-letter code returned by getTipo.
 */
package br.com.meldaria.modelcore.flow.enuns;

public enum CredenciaisStatus {
    PUBLICADO("P"),
    DESPUBLICADO("D"),
    MANUTENCAO("M");

    private String tipo;

    CredenciaisStatus(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }
}
