/*
 * Contract for a price table context: a key naming its kind and a value identifying it.
 */
package br.com.meldaria.modelcore.comercial.tabelapreco;

public interface ContextoTabelaPreco {
    public String getReferenceKey();
    public String getReferenceValue();
}
