package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

public class TelemetryCalculatedFieldUtil {

	//diferenca do tempo medio dos relatos executados com campos calculados
	//e sem campos calculados para ativacao/desativacao do monitoramento
	private static final long DIFF_PERCENT = 30l; 

	/**
	 * Renders the current row's value of the column as a literal for an expression. Text types are
	 * quoted, dates are wrapped in converttodatetime, numerics come back as BigDecimal, and any
	 * other type falls back to quoted text.
	 */
	public static Object getColumnType(ResultSet pResult, String pColumnName) throws Exception {

		ResultSetMetaData rsmd = pResult.getMetaData();
		int columnIndex = pResult.findColumn(pColumnName);

		switch (rsmd.getColumnType(columnIndex)) {
			case Types.VARCHAR :
			case Types.CHAR :
			case Types.LONGVARCHAR :
			case Types.LONGNVARCHAR :
			case Types.NCHAR :
			case Types.NVARCHAR :
				return "'" + pResult.getString(pColumnName) + "'";

			case Types.TIMESTAMP :
			case Types.DATE : {
				// SimpleDateFormat is not thread-safe, so a new one is built on each call instead
				// of sharing a static instance.
				SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return "converttodatetime('" + dateTimeFormatter.format(pResult.getTimestamp(pColumnName)) + "')";
			}

			case Types.TINYINT :
			case Types.SMALLINT :
			case Types.INTEGER :
			case Types.DECIMAL :
			case Types.FLOAT :
			case Types.REAL :
			case Types.DOUBLE :
			case Types.NUMERIC : {
				return pResult.getBigDecimal(pColumnName);
			}
			default :
				return "'" + pResult.getString(pColumnName) + "'";
		}

	} 

	/**
	 * Keeps only the text after the first occurrence of the matched text (found with indexOf, not
	 * the matcher position), then expands macros for this connection's dialect, vendor and user.
	 * For example, a match "X:" in "X: a" leaves " a" before translation.
	 */
	public static String processExpression(JdbcWrapper pJdbcWrapper, String pExpressao, Matcher pTypeSqlMatcher) throws Exception {

		String typeSqlExpression = pTypeSqlMatcher.group();
		pExpressao = pExpressao.substring(pExpressao.indexOf(typeSqlExpression) + typeSqlExpression.length());
		StringBuffer sbuf = new StringBuffer(pExpressao);
		MacroTranslator.translate(pJdbcWrapper.getDialect(), sbuf, pJdbcWrapper.getDatabaseVendor(), pJdbcWrapper.getUserName());

		return sbuf.toString();

	}

	/**
	 * Calcula o tempo medio o relato em milisegundos 
	 * @param totalTime tempo total dos relatos
	 * @param totalExec quantidade de relatos executados com sucesso
	 */
	public static long getResultAverageExecution(long totalTime, long totalExec) {

		// Zero executions returns 0 instead of dividing by zero. The division is integer, so 1000
		// ms over 3 runs gives 333.
		return totalExec == 0 ? 0 : totalTime / totalExec;
	}

	/**
	 * Diferenca percentual entre o tempo medio relato executados com campos calculados e 
	 * sem campos calculados
	 */
	private static long getResultDiffPercentage(long pExecMediaTelemetria, long pExecMediaCustomizacao) {
		// A zero baseline would divide by zero, so it counts as no difference.
		if (pExecMediaTelemetria == 0) {
			return 0;
		}

		long diferenca = pExecMediaCustomizacao - pExecMediaTelemetria;
		// Integer percent, truncated. A baseline of 200 and 260 with customization gives 30; a
		// faster customization gives a negative value.
		return (diferenca * 100) / pExecMediaTelemetria;
	}

	/**
	 * Retorna verdadeiro caso a diferenca percentual seja maior ou igual ao limite pre-definido para relato com campos calculados
	 */
	public static boolean isGreaterThanDiffPercentage(long pExecMediaTelemetria, long pExecMediaCustomizacao) {
		// The limit is inclusive, so exactly 30% already returns true.
		return getResultDiffPercentage( pExecMediaTelemetria, pExecMediaCustomizacao) >= DIFF_PERCENT;
	}

	/**
	 * Pega o valor do parametro ATIVAMONCUS que define se a telemetria de customizacoes sera inicializada
	 */
	public static boolean initializeUseTelemetry() {

		boolean isUseTelemetry = false;
		String paramUseTelemetry;

		try {
			// A missing TSIPAR row and a null LOGICO both count as 'S'. Any query failure leaves
			// the flag false, which turns telemetry off.
			paramUseTelemetry = StringUtils.getValueOrDefault(NativeSql.getString("nullValue(LOGICO,'S')", "TSIPAR", "CHAVE = 'ATIVAMONCUS'"), "S");
			isUseTelemetry = "S".equals(paramUseTelemetry);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isUseTelemetry;
	}

	/**
	 * Pega as colunas da Primary Key da tabela em questao
	 * @param pJdbcWrapper Jdbc instanciado
	 */
	public static List<String> getPKColumns(JdbcWrapper pJdbcWrapper, String pTabela) throws Exception {


		// Columns are returned in key order. The list is empty when the table has no primary key
		// or the name does not match.
		List<String> colunasPK = new LinkedList<String>();
		StringBuilder consulttaColunaPK = new StringBuilder();
		if (pJdbcWrapper.isOracle()){
			consulttaColunaPK.append("SELECT COL.COLUMN_NAME AS COLUMN_NAME ");
			consulttaColunaPK.append("  FROM USER_CONSTRAINTS TAB ");
			consulttaColunaPK.append(" INNER JOIN USER_CONS_COLUMNS COL ON TAB.CONSTRAINT_NAME=COL.CONSTRAINT_NAME ");
			consulttaColunaPK.append(" WHERE TAB.CONSTRAINT_TYPE='P' ");
			consulttaColunaPK.append("   AND TAB.TABLE_NAME=:TABELA ");
			consulttaColunaPK.append(" ORDER BY COL.POSITION");
		} else {
			consulttaColunaPK.append("SELECT COLUMN_NAME ");
			consulttaColunaPK.append("  FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE ");
			// OBJECTPROPERTY and OBJECT_ID are SQL Server functions, so this branch assumes SQL
			// Server for every non-Oracle database.
			consulttaColunaPK.append(" WHERE OBJECTPROPERTY(OBJECT_ID(CONSTRAINT_NAME), 'IsPrimaryKey') = 1 ");
			consulttaColunaPK.append("   AND TABLE_NAME = :TABELA ");
			consulttaColunaPK.append(" ORDER BY ORDINAL_POSITION");
		}

		try (NativeSql queObtemColunaPK = new NativeSql(pJdbcWrapper)) {
			queObtemColunaPK.appendSql(consulttaColunaPK.toString());
			queObtemColunaPK.setNamedParameter("TABELA", pTabela);

			try (ResultSet rsObtemColunaPK = queObtemColunaPK.executeQuery()) {		
				while(rsObtemColunaPK.next()) {
					colunasPK.add(rsObtemColunaPK.getString("COLUMN_NAME"));
				}
			}
		} 

		return colunasPK;
	}

	/**
	 * Mensagem padrao para melhor destacar a ocorrencia da telemetria
	 * @param msg mensagem do erro
	 */
	public static void error(String msg) {

		// Only the date is stamped, not the time.
		StringBuilder defautlMsg = new StringBuilder("[TELEMETRIA DE CUSTOMIZAÇÕES] Data de execução: ");
		defautlMsg.append(TimeUtils.getNow("dd/MM/yyyy"));
		defautlMsg.append(". ");
		defautlMsg.append(msg);

		System.err.println(defautlMsg.toString());
	}

}
