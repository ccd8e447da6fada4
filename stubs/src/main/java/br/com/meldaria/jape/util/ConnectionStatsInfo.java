/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.ConnectionStatsInfo.
 */
package br.com.meldaria.jape.util;

public class ConnectionStatsInfo {
}
