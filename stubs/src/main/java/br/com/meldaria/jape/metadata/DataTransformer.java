/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.DataTransformer.
 */
package br.com.meldaria.jape.metadata;

public interface DataTransformer {
}
