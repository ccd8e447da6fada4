/*
 * Makes sure the TGLTRG and TEMP_TGLATS tables and their indexes exist, creating whatever is
 * missing with SQL for Oracle or, otherwise, SQL Server. validate checks TGLTRG first, then
 * TEMP_TGLATS. Each check opens a JDBC wrapper only to learn the database kind and closes it in a
 * finally block.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.CreateTriggersHelper;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.CreateTriggersQueryBuilder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.SQLException;

public class RequiredLogsTablesValidator {

	private static final String TGLTRG = "TGLTRG";
	private static final String TEMP_TGLATS = "TEMP_TGLATS";

	/**
	 * The constructor registers an error and throws, so the class serves only its static methods.
	 */
	private RequiredLogsTablesValidator() {
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07782" , new IllegalStateException("Utility class"));
	}

	public static void validate() throws Exception {
		validateTable(TGLTRG);
		validateTable(TEMP_TGLATS);
	}

	private static void validateTable(String tableName) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			boolean isOracle = jdbc.isOracle();

			// Table and index existence are both read before anything is created.
			boolean tableExists = CreateTriggersHelper.isTableExists(tableName);
			boolean indexExists = CreateTriggersHelper.isIndexExists(tableName);

			if(!tableExists) {
				// Any database that is not Oracle gets the SQL Server statements.
				if(isOracle) {
					createTableOracle(tableName);
				}else {
					createTableMSServer(tableName);
				}
			}

			if(!indexExists) {
				// The index is chosen by table name, so any name other than TGLTRG gets the
				// TEMP_TGLATS index.
				if(TGLTRG.equals(tableName)) {
					createTGLTRGIndex();
				}else {
					createTEMPTGLATSIndex(isOracle);
				}
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Creating a table also creates its index straight away.
	 */
	private static void createTableOracle(String tableName) throws SQLException {
		StringBuilder query = null;
		if(TGLTRG.equals(tableName)) {
			query = CreateTriggersQueryBuilder.buildTGLTRGCreateOracleQuery();
			CreateTriggersHelper.executeUpdateStatement(query.toString());
			createTGLTRGIndex();
		}else {
			query = CreateTriggersQueryBuilder.buildTEMPTGLATSCreateOracleQuery();
			CreateTriggersHelper.executeUpdateStatement(query.toString());
			createTEMPTGLATSIndex(true);
		}
	}

	private static void createTableMSServer(String tableName) throws SQLException {
		StringBuilder query = null;
		if(TGLTRG.equals(tableName)) {
			query = CreateTriggersQueryBuilder.buildTGLTRGCreateMSServerQuery();
			CreateTriggersHelper.executeUpdateStatement(query.toString());
			createTGLTRGIndex();
		}else {
			query = CreateTriggersQueryBuilder.buildTEMPTGLATSCreateMSServerQuery();
			CreateTriggersHelper.executeUpdateStatement(query.toString());
			createTEMPTGLATSIndex(false);
			// Only on SQL Server, and only when the table is first created, lock escalation is
			// turned off so locks on TEMP_TGLATS are not escalated to a whole-table lock.
			alterLockEscalationTEMPTGLATS();
		}
	}

	/**
	 * Indexes ENTIDADE, the column that setupTriggers filters TGLTRG by.
	 */
	private static void createTGLTRGIndex() throws SQLException {
		StringBuilder query = new StringBuilder(" CREATE INDEX TGLTRG_ENTIDADE_IDX ON TGLTRG (ENTIDADE) ");
		CreateTriggersHelper.executeUpdateStatement(query.toString());
	}

	/**
	 * Oracle indexes NOMETAB, while SQL Server indexes TRANSACTIONID.
	 */
	private static void createTEMPTGLATSIndex(boolean isOracle) throws SQLException {
		StringBuilder query = null;
		if(isOracle) {
			query = new StringBuilder(" CREATE INDEX TEMP_TGLATS_NOMETAB_IDX ON TEMP_TGLATS (NOMETAB) ");
		}else {
			query = new StringBuilder(" CREATE INDEX TEMP_TGLATS_TRANSACTIONID_IDX ON TEMP_TGLATS (TRANSACTIONID) ");
		}
		CreateTriggersHelper.executeUpdateStatement(query.toString());

	}

	private static void alterLockEscalationTEMPTGLATS() throws SQLException {
		StringBuilder query = new StringBuilder(" ALTER TABLE TEMP_TGLATS SET ( LOCK_ESCALATION = DISABLE ) ");
		CreateTriggersHelper.executeUpdateStatement(query.toString());
	}
}
