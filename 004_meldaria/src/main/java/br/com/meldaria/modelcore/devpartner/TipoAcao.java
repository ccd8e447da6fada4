/*
 * Lists the three kinds of action a customization can run, each with a readable label returned by
 * getTipo.
 */
package br.com.meldaria.modelcore.devpartner;

public enum TipoAcao {

    STORED_PROCEDURE("Stored procedure"), SCRIPT("Script"), ROTINA_JAVA("Rotina java");

    private final String tipo;

    private TipoAcao(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return this.tipo;
    }

}
