/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.MetaDataLoadCanceledException.
 */
package br.com.meldaria.jape.metadata;

public class MetaDataLoadCanceledException extends Exception {
}
