/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.MetaDataLoadException.
 */
package br.com.meldaria.jape.metadata;

public class MetaDataLoadException extends Exception {
}
