/*
 * Replacement for the persistence layer class br.com.meldaria.jape.core.AnonymizationOfData.
 */
package br.com.meldaria.jape.core;

public interface AnonymizationOfData {
}
