/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.StatsDBPayload.
 */
package br.com.meldaria.jape.event;

public class StatsDBPayload {
}
