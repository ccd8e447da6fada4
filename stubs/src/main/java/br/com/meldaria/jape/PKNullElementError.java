/*
 * Replacement for the persistence layer class br.com.meldaria.jape.PKNullElementError.
 */
package br.com.meldaria.jape;

public class PKNullElementError extends RuntimeException {
}
