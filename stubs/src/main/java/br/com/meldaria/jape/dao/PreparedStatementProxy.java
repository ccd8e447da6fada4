/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.PreparedStatementProxy.
 */
package br.com.meldaria.jape.dao;

public class PreparedStatementProxy {
}
