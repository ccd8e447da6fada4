/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.MetaDataProviderFactory.
 */
package br.com.meldaria.jape.metadata;

public class MetaDataProviderFactory {
}
