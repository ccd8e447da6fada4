/*
 * Takes database row locks on the rows that belong to one or more notes, across five tables keyed
 * by the note number, within the caller's active transaction. Each dialect has its own list: on
 * Oracle a SELECT ... FOR UPDATE per table, on SQL Server a SELECT with configurable lock hints,
 * preceded by a NOLOCK count that skips tables holding no rows for the note. lockNotaBD wraps one
 * number and delegates to lockNotasBD, which walks the notes and, per note, the tables in
 * insertion order.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LockTableUtils {
	
	/**
	 * Read once at class load, default true; when the system property is false, lockNotasBD
	 * returns right after copying its input, before any transaction or argument check.
	 */
	private final static boolean BLOCK_TRANSACTION = Boolean.valueOf(System.getProperty("skw.bloquear.nota.inicio.tx", "true"));
	/**
	 * Spliced verbatim into each SQL Server lock query's WITH(...) clause while the class loads,
	 * so a changed property only applies after the class is loaded again.
	 */
	private final static String MSSQL_LOCK_NAMES = System.getProperty("skw.mssql.lock.tabelas.faturamento", "UPDLOCK,HOLDLOCK");
	/** Consultas de bloqueio para o Oracle: */
	private static Collection<LockItem> queryByTableForOracle = new ArrayList<LockItem>();
	static {
		queryByTableForOracle.add(new LockItem("TGFCAB", "SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = ? FOR UPDATE"));
		queryByTableForOracle.add(new LockItem("TGFITE", "SELECT NUNOTA, SEQUENCIA FROM TGFITE WHERE NUNOTA = ? FOR UPDATE"));
		queryByTableForOracle.add(new LockItem("TGFFIN", "SELECT NUFIN FROM TGFFIN WHERE NUNOTA = ? FOR UPDATE"));
		queryByTableForOracle.add(new LockItem("TSILIB", "SELECT NUCHAVE, TABELA FROM TSILIB WHERE NUCHAVE = ? AND TABELA IN('TGFCAB','TGFITE') FOR UPDATE"));
		queryByTableForOracle.add(new LockItem("TGFVAR", "SELECT NUNOTA, NUNOTAORIG FROM TGFVAR WHERE NUNOTA = ? FOR UPDATE"));
	}
	/** Consultas de bloqueio para o SQL Server: */
	private static Collection<LockItem> queryByTableForMSSQL = new ArrayList<LockItem>();
	static {
		// Each SQL Server entry carries a NOLOCK count as its third argument; Oracle entries carry
		// none, so exists returns true for them and their lock query always runs.
		queryByTableForMSSQL.add(new LockItem("TGFCAB", "SELECT NUNOTA FROM TGFCAB WITH("+ MSSQL_LOCK_NAMES +") WHERE NUNOTA = ?", "SELECT COUNT(1) FROM TGFCAB WITH(NOLOCK) WHERE NUNOTA = ?"));
		queryByTableForMSSQL.add(new LockItem("TGFITE", "SELECT NUNOTA, SEQUENCIA FROM TGFITE WITH("+ MSSQL_LOCK_NAMES +") WHERE NUNOTA = ?", "SELECT COUNT(1) FROM TGFITE WITH(NOLOCK) WHERE NUNOTA = ?"));
		queryByTableForMSSQL.add(new LockItem("TGFFIN", "SELECT NUFIN FROM TGFFIN WITH("+ MSSQL_LOCK_NAMES +") WHERE NUNOTA = ?", "SELECT COUNT(1) FROM TGFFIN WITH(NOLOCK) WHERE NUNOTA = ?"));
		queryByTableForMSSQL.add(new LockItem("TSILIB", "SELECT NUCHAVE, TABELA FROM TSILIB WITH("+ MSSQL_LOCK_NAMES +") WHERE NUCHAVE = ? AND TABELA IN('TGFCAB','TGFITE')", "SELECT COUNT(1) FROM TSILIB WITH(NOLOCK) WHERE NUCHAVE = ? AND TABELA IN('TGFCAB','TGFITE')"));
		queryByTableForMSSQL.add(new LockItem("TGFVAR", "SELECT NUNOTA, NUNOTAORIG FROM TGFVAR WITH("+ MSSQL_LOCK_NAMES +") WHERE NUNOTA = ?", "SELECT COUNT(1) FROM TGFVAR WITH(NOLOCK) WHERE NUNOTA = ?"));
	}

	public static void lockNotaBD(BigDecimal nuNota) throws Exception {
		lockNotasBD(Arrays.asList(nuNota));
	}

	public static void lockNotasBD(Collection<BigDecimal> nuNotas) throws Exception {
		Collection<BigDecimal> nuNotaCollection = new ArrayList<BigDecimal>(nuNotas);
		if (!BLOCK_TRANSACTION) return;
		// Verifica se possui uma transação ativa para gerar o infinite lock:
		if ( !JapeSession.getCurrentSession().hasTransaction() )
			throw SKError.registry(TSLevel.ERROR, "CORE_E02324", new Exception("Não é possível bloquear o recurso sem uma transação ativa.") );

		if (nuNotaCollection == null || nuNotaCollection.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "CORE_E02325", new Exception("Não é possível bloquear o recurso sem informar o Nro. único da(s) nota(s).") );
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			Collection<LockItem> querys = null;
			// Dialeto 1 = SQL Server
			if ( 1 == jdbcWrapper.getDialect()) {
				querys = queryByTableForMSSQL;
			} else {
				querys = queryByTableForOracle;
			}
			// The copy is always an ArrayList, so the sort always runs and notes are locked in
			// ascending order: input [30, 10] locks 10 before 30, so callers with overlapping sets
			// take locks in the same order.
			if (nuNotaCollection instanceof List<?>)
				Collections.sort((List<BigDecimal>) nuNotaCollection);

			for ( BigDecimal nuNota : nuNotaCollection ) {
				if (nuNota == null)
					throw SKError.registry(TSLevel.ERROR, "CORE_E02326", new Exception("Não é possível bloquear o recurso sem informar o Nro. único da nota.") );

				// Locking for a note goes ahead unless the session property named for that note
				// resolves to false; the default is TRUE, so an absent property means lock.
				if (!JapeSession.getPropertyAsBoolean("nolock.table.nunota="+ nuNota, Boolean.TRUE))
					continue;

				for ( LockItem li : querys ) {
					// Example on SQL Server for note 10: if the TGFFIN count returns 0, no lock
					// query runs for TGFFIN and the loop goes on to TSILIB.
					if ( exists(li, nuNota, jdbcWrapper) ) {
						PreparedStatement pstm = null;
						try {
							pstm = jdbcWrapper.getPreparedStatementForSearch(li.lockSql);
							pstm.setBigDecimal(1, nuNota);
							// The rows are never read; running the query is what takes the locks.
							pstm.executeQuery();
						} catch (Exception ex) {
							StringBuffer sb = new StringBuffer();
							sb.append("Falha ao executar o bloqueio da tabela ").append(li.tableName)
							.append(" para a nota de Nro. único ").append(nuNota).append(".");
							sb.append("\n[Query] ").append(li.lockSql);
							IllegalStateException error = (IllegalStateException)SKError.registry(
									TSLevel.ERROR, "CORE_E02327", new IllegalStateException(sb.toString()));
							// initCause is allowed here because the exception was built with only
							// a message, leaving its cause unset; the JDBC failure becomes its
							// cause.
							error.initCause(ex);
							throw error;
						} finally {
							JdbcUtils.closeStatement(pstm);
						}
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns true without any query when the entry has no count SQL; otherwise true only if the
	 * count's first row holds a value above zero.
	 */
	private static boolean exists(LockItem li, BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		if (li.existsSql != null) {
			PreparedStatement pstm = null;
			try {
				pstm = jdbc.getPreparedStatementForSearch(li.existsSql);
				pstm.setBigDecimal(1, nuNota);
				ResultSet rset = pstm.executeQuery();
				return (rset.next() && rset.getInt(1) > 0);
			} catch (Exception ex) {
				StringBuffer sb = new StringBuffer();
				sb.append("Falha ao executar count_to_lock da tabela ").append(li.tableName)
				.append(" para a nota de Nro. único ").append(nuNota).append(".");
				sb.append("\n[Query] ").append(li.existsSql);
				IllegalStateException error = (IllegalStateException)SKError.registry(
						TSLevel.ERROR, "CORE_E06106", new IllegalStateException(sb.toString()));
				error.initCause(ex);
				throw error;
			} finally {
				JdbcUtils.closeStatement(pstm);
			}
		}
		return true;
	}
	
	/**
	 * Pairs a table name, used only in error messages, with its lock query and an optional count
	 * query; both queries take the note number as their single parameter.
	 */
	private static class LockItem {
		String lockSql;
		String existsSql;
		String tableName;

		LockItem(String tableName, String lockSql) {
			this(tableName, lockSql, null);
		}
		LockItem(String tableName, String lockSql, String existsSql) {
			this.tableName = tableName;
			this.lockSql = lockSql;
			this.existsSql = existsSql;
		}
	}
}
