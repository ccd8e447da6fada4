/*
 * Supplies a price-list context's reference key and value, which PriceList aggregates.
 */
package br.com.meldaria.modelcore.gateway.entity;

public interface ContextPriceList {

    String getReferenceKey();
    String getReferenceValue();

}
