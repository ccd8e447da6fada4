/*
 * Wraps a list of Rejeicao; the setter stores the given reference, null until set.
 */
package br.com.meldaria.modelcore.comercial;

import java.util.List;

public class Rejeicoes {

    private List<Rejeicao> rejeicoes;


    public List<Rejeicao> getRejeicoes() {
        return rejeicoes;
    }


    public void setRejeicoes(final List<Rejeicao> rejeicoes) {
        this.rejeicoes = rejeicoes;
    }

}
