/*
 * Lists the two customization kinds, action button and programmable Java event, each with a
 * readable label returned by getTipo.
 */
package br.com.meldaria.modelcore.devpartner;

public enum TipoPersonalizacao {

    BOTAOACAO("Botao Acao"), EVENTOPROGRAMAVEL("Evento Programavel Java");

    private final String tipo;

    private TipoPersonalizacao(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return this.tipo;
    }

}
