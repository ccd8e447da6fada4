/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.AutoCloseableStatement.
 */
package br.com.meldaria.jape.dao;

public class AutoCloseableStatement {
}
