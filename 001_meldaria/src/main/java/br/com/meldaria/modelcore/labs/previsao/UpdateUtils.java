/*
 * Installs database functions through NativeSql, choosing an Oracle or SQL Server script by the
 * oracle flag. Each update uses its own query object.
 */
package br.com.meldaria.modelcore.labs.previsao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class UpdateUtils {

	public static void updateGetDiasUteis(JdbcWrapper jdbc, boolean oracle) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		if (oracle) {
			query.loadSql(UpdateUtils.class, "sqlFunctions/queGetDiasUteis.sql");
		} else {
			// Drops any existing GET_DIAS_UTEIS first, so the SQL Server script runs with no
			// earlier definition in place.
			query.executeUpdate("IF OBJECT_ID('Get_Dias_Uteis', 'FN') IS NOT NULL DROP FUNCTION GET_DIAS_UTEIS;");
			query.loadSql(UpdateUtils.class, "sqlFunctions/queGetDiasUteisSqlServer.sql");
		}
		query.executeUpdate();
	}

	public static void updateNovasAtivacoes(JdbcWrapper jdbc, boolean oracle) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		if (oracle) {
			query.loadSql(UpdateUtils.class, "sqlFunctions/queNovasAtivacoes.sql");
		}

		query.executeUpdate();
	}

	/**
	 * Runs both updates in order on the same connection. An exception from the first update stops
	 * the second.
	 */
	public static void updateAll(JdbcWrapper jdbc, boolean oracle) throws Exception {
		updateGetDiasUteis(jdbc, oracle);
		updateNovasAtivacoes(jdbc, oracle);
	}

}
