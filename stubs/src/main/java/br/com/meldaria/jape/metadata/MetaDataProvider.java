/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.MetaDataProvider.
 */
package br.com.meldaria.jape.metadata;

public interface MetaDataProvider {
}
