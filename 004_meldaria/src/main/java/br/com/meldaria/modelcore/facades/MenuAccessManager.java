/*
 * Single-method contract: grant takes a JDBC wrapper, a BigDecimal and two strings, and may throw
 * any exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

public interface MenuAccessManager {
	void grant(JdbcWrapper paramJdbcWrapper, BigDecimal paramBigDecimal, String paramString1, String paramString2) throws Exception;
}
