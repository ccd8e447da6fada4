/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.dao.AutoCloseableStatement.
 */
package br.com.meldaria.jape.dao;

import java.sql.Statement;

public interface AutoCloseableStatement extends Statement {
}
