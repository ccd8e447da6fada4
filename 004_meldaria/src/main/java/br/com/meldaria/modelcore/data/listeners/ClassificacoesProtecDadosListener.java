/*
 * Guards data-protection classification records against deletion or editing. Negative codes can be
 * neither deleted nor edited, and code zero cannot be deleted. Before any other delete, it probes
 * four tables to see whether the code is still referenced. beforeDelete fills the two table maps,
 * then validateDelete picks the SQL syntax from getDatabaseType and runs one probe per table
 * through mountQuery and executeQueriesAndReturnsBoolean. On the first hit it stores that table's
 * label in textError, which exceptError puts into its message; on MySQL, or when detection throws,
 * no probe runs and the delete proceeds.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class ClassificacoesProtecDadosListener extends PersistenceEventAdapter {

	/**
	 * Label of the table where a usage was last found. It is static, so all instances share it,
	 * and validateDelete must set it right before exceptError reads it.
	 */
	private static String textError = "";
	/**
	 * Maps each table name to the column expression placed before LIKE in the probe; for TDDPCO
	 * the expression also restricts rows to NOME CLASSIFICACAO.
	 */
	Map<String, String> tablesAndConditions = new HashMap<>();
	/**
	 * Maps each table name to the readable label shown in the usage error; its keys must match
	 * those of tablesAndConditions.
	 */
	Map<String, String> tablesAndTextError = new HashMap<>();

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		System.out.println("--------------------------------------------------");
		System.out.println(" [LGPD] - ANTES DE REMOVER UMA CLASSIFICAÇÃO");
		System.out.println("--------------------------------------------------");

		// Mapeia a tabela, o campo e a menssagem de retorno caso encontre
		tablesAndConditions.put("TDDPCO", "NOME = 'CLASSIFICACAO' AND VALOR");
		tablesAndConditions.put("TSIEXC", "CODCLA");
		tablesAndConditions.put("TSIEXU", "CODCLA");
		tablesAndConditions.put("TSIEXG", "CODCLA");

		// Both maps are refilled on every delete, but put replaces the same four keys, so they
		// never grow; each table needs a matching label here.
		tablesAndTextError.put("TDDPCO", "Dicionário de Dados");
		tablesAndTextError.put("TSIEXC", "Exceção de Campos de Usuário");
		tablesAndTextError.put("TSIEXU", "Exceção de Classificação de Usuário");
		tablesAndTextError.put("TSIEXG", "Exceção de Grupo de Usuário");

		DynamicVO vo = (DynamicVO) event.getVo();
		// Without a CODCLA value no check runs and the delete goes ahead.
		if (vo.asBigDecimal("CODCLA") != null) {
			// Verifica se a classificação está sendo usada
			int CODCLA = vo.asBigDecimal("CODCLA").intValue();
			// intValue drops any fraction, so 0.5 becomes 0 and is refused like a default; codes
			// of zero or less are rejected before any query runs.
			if (CODCLA <= 0) {
				ConnectionException error = null;
				Throwable e = new Throwable();
				error = new ConnectionException("Essa classificação não pode ser removida pois ela é padrão do sistema");
				error.initCause(e);
				throw error;
			}
			// validateDelete sets textError before returning true, so exceptError must follow it
			// directly.
			if (validateDelete(CODCLA)) {
				exceptError();
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.asBigDecimal("CODCLA") != null) {
			int CODCLA = vo.asBigDecimal("CODCLA").intValue();
			// Unlike delete, only negative codes are refused here, so code 0 can still be edited.
			if (CODCLA < 0) {
				ConnectionException error = null;
				Throwable e = new Throwable();
				error = new ConnectionException("Essa classificação não pode ser editada pois ela é padrão do sistema");
				error.initCause(e);
				throw error;
			}
		}
	}

	/**
	 * Always throws; the message ends with the label stored in textError by the last matching
	 * probe.
	 */
	private void exceptError() {
		ConnectionException error = null;
		Throwable e = new Throwable();
		error = new ConnectionException(
				"Não é possível remover uma classificação que está sendo usada por um ou mais campos em "
						+ textError + ".");
		error.initCause(e);
		throw error;
	}

	/**
	 * Returns true as soon as one table references the code. The default syntax uses EXISTS with
	 * BIT casts, while Oracle drops EXISTS and compares the subquery to 1 against DUAL. An empty
	 * database type from an unrecognised vendor falls through to the EXISTS form.
	 */
	private Boolean validateDelete(int CODCLA) {

		String exists = "EXISTS";
		String evalution = " THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END";
		try {
			if (getDatabaseType().equals("MYSQL")) {
				return false;
			}
			if (getDatabaseType().equals("ORACLE")) {
				exists = "";
				evalution = " = 1 THEN 1 ELSE 0 END BOLI FROM DUAL";
			}
		} catch (Exception e1) {
			return false;
		}
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		String table = "";
		String condition = "";

		// Verifica em todulas a seguir se a classificação está sendo usada
		for (Map.Entry key : this.tablesAndConditions.entrySet()) {
			// Iteration follows HashMap order, so when several tables use the code only the first
			// one visited names the error.
			table = (String) key.getKey();
			condition = (String) key.getValue();
			if (mountQuery(CODCLA, exists, evalution, entityFacade, jdbc, table, condition).booleanValue()) {
				textError = (String) this.tablesAndTextError.get(key.getKey());
				return true;
			}
		}
		return false;
	}

	private Boolean mountQuery(int CODCLA, String exists, String evalution, EntityFacade entityFacade, JdbcWrapper jdbc,
			String table, String condition) {
		// For CODCLA 5 and TSIEXC the default form reads SELECT CASE WHEN EXISTS ( SELECT 1 FROM
		// TSIEXC WHERE CODCLA LIKE '5' )  THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END; on Oracle
		// it reads SELECT CASE WHEN  ( SELECT 1 FROM TSIEXC WHERE CODCLA LIKE '5' )  = 1 THEN 1
		// ELSE 0 END BOLI FROM DUAL.
		String sqlGetSettings = "SELECT CASE WHEN " + exists + " ( SELECT 1 FROM " + table + " WHERE " + condition
				+ " LIKE '" + CODCLA + "' ) " + evalution + "";

		return executeQueriesAndReturnsBoolean(sqlGetSettings, entityFacade, jdbc);
	}

	/**
	 * The jdbc argument is replaced by the facade's wrapper and closed in finally. Any failure,
	 * including a query error, counts as false and lets the delete proceed. The result is true
	 * only when a first row exists and its first column reads as true.
	 */
	private static boolean executeQueriesAndReturnsBoolean(final String query, EntityFacade entityFacade,
			JdbcWrapper jdbc) {

		try {
			jdbc = entityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			System.out.println("--------------------------------------------------");
			System.out.println(" [LGPD] - CONSULTA MONTADA: " + query);
			System.out.println("--------------------------------------------------");

			sql.appendSql(query);

			ResultSet rs = sql.executeQuery();

			return (rs.next()) && (rs.getBoolean(1));

		} catch (Exception e) {
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Opens a session to read the driver's product name. The checks run in order and a later match
	 * overwrites an earlier one, while an unknown vendor or a caught exception leaves the empty
	 * string.
	 */
	private static String getDatabaseType() throws Exception {
		// Initialise objects
		JdbcWrapper jdbc = null;
		String dbType = "";
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			DatabaseMetaData md = jdbc.getConnection().getMetaData();
			String dbVendor = md.getDatabaseProductName().toUpperCase();

			if (dbVendor.indexOf("MYSQL") > -1) {
				dbType = "MYSQL";
			}
			if (dbVendor.indexOf("ORACLE") > -1) {
				dbType = "ORACLE";
			}
			if (dbVendor.indexOf("SQL SERVER") > -1) {
				dbType = "SQL SERVER";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			JdbcWrapper.closeSession(jdbc);
		}
		return dbType;
	}

	/**
	 * Unchecked, so helpers such as exceptError can throw it without a throws clause.
	 */
	public static class ConnectionException extends IllegalStateException {

		private static final long serialVersionUID = -558462512233358119L;

		public ConnectionException(String s) {
			super(s);
		}
	}
}
