/*
 * Replacement for the persistence layer class br.com.meldaria.jape.core.ConnectionInfoProvider.
 */
package br.com.meldaria.jape.core;

public interface ConnectionInfoProvider {
}
