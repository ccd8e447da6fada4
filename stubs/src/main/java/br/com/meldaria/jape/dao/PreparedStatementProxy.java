/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.PreparedStatementProxy.
 */
package br.com.meldaria.jape.dao;

public class PreparedStatementProxy {
	private static volatile boolean reportSQLErros = true;

	/** Whether SQL errors are written to the error output with the command. */
	public static void setReportSQLErros(boolean report) {
		reportSQLErros = report;
	}

	public static boolean isReportSQLErros() {
		return reportSQLErros;
	}
}
