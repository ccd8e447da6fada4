/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.MetaDataProviderListener.
 */
package br.com.meldaria.jape.event;

public interface MetaDataProviderListener {
}
