/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.JDBCResourcesMonitor.
 */
package br.com.meldaria.jape.sql;

public class JDBCResourcesMonitor {
}
