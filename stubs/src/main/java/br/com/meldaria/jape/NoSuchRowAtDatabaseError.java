/*
 * Replacement for the persistence layer class br.com.meldaria.jape.NoSuchRowAtDatabaseError.
 */
package br.com.meldaria.jape;

public class NoSuchRowAtDatabaseError extends RuntimeException {
}
