/*
 * Locks a note's rows inside the caller's transaction. For each note number it runs a row-locking
 * SELECT on each of five tables: FOR UPDATE on Oracle, WITH(UPDLOCK,HOLDLOCK) on SQL Server. The
 * statement set is chosen from the connection dialect, and a system property can turn the whole
 * step off.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LockTableUtils {

	/**
	 * The property is read once, when the class loads. Boolean.valueOf is true only for "true" in
	 * any case, so a missing property leaves locking on.
	 */
	private static final boolean BLOCK_TRANSACTION = Boolean.valueOf(System.getProperty("skw.bloquear.nota.inicio.tx", "true"));

	private static Map<String, String> queryByTableForOracle;
	private static Map<String, String> queryByTableForMSSQL;
	static {
		queryByTableForOracle = new HashMap<String, String>();
		queryByTableForOracle.put("TGFCAB", "SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = ? FOR UPDATE");
		queryByTableForOracle.put("TGFITE", "SELECT NUNOTA, SEQUENCIA FROM TGFITE WHERE NUNOTA = ? FOR UPDATE");
		queryByTableForOracle.put("TGFFIN", "SELECT NUFIN FROM TGFFIN WHERE NUNOTA = ? FOR UPDATE");
		queryByTableForOracle.put("TSILIB", "SELECT NUCHAVE, TABELA FROM TSILIB WHERE NUCHAVE = ? AND TABELA IN('TGFCAB','TGFITE') FOR UPDATE");
		queryByTableForOracle.put("TGFVAR", "SELECT NUNOTA, NUNOTAORIG FROM TGFVAR WHERE NUNOTA = ? FOR UPDATE");

		queryByTableForMSSQL = new HashMap<String, String>();
		queryByTableForMSSQL.put("TGFCAB", "SELECT NUNOTA FROM TGFCAB WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
		queryByTableForMSSQL.put("TGFITE", "SELECT NUNOTA, SEQUENCIA FROM TGFITE WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
		queryByTableForMSSQL.put("TGFFIN", "SELECT NUFIN FROM TGFFIN WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
		queryByTableForMSSQL.put("TSILIB", "SELECT NUCHAVE, TABELA FROM TSILIB WITH(UPDLOCK,HOLDLOCK) WHERE NUCHAVE = ? AND TABELA IN('TGFCAB','TGFITE')");
		queryByTableForMSSQL.put("TGFVAR", "SELECT NUNOTA, NUNOTAORIG FROM TGFVAR WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
	}

	public static void lockNotaBD(BigDecimal nuNota) throws Exception {
		lockNotasBD(Arrays.asList(nuNota));
	}

	public static void lockNotasBD(Collection<BigDecimal> nuNotas) throws Exception {
		// The collection is copied so the sort below does not reorder the caller's collection. The
		// copy is always an ArrayList, so the sort always runs.
		Collection<BigDecimal> nuNotaCollection = new ArrayList<BigDecimal>(nuNotas);

		if (!BLOCK_TRANSACTION) {
			return;
		}

		// Row locks from these SELECTs are held until the surrounding transaction ends, which is
		// why an active transaction is required.
		if (!JapeSession.getCurrentSession().hasTransaction()) {
			throw new Exception("Não é possível bloquear o recurso sem uma transação ativa.");
		} else if (nuNotaCollection == null || nuNotaCollection.isEmpty()) {
			throw new Exception("Não é possível bloquear o recurso sem informar o Nro. único da(s) nota(s).");
		}

		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// dialeto 1 = SQL Server
			Map<String, String> querys = null;
			if (1 == jdbcWrapper.getDialect()) {
				querys = queryByTableForMSSQL;
			} else {
				querys = queryByTableForOracle;
			}

			// Ascending order makes two callers that lock overlapping notes, such as {7, 3} and
			// {3, 7}, both lock note 3 first. The table order comes from the same map for both.
			if (nuNotaCollection instanceof List) {
				Collections.sort((List<BigDecimal>) nuNotaCollection);
			}

			for (BigDecimal nuNota : nuNotaCollection) {
				if (nuNota == null) {
					throw new Exception("Não é possível bloquear o recurso sem informar o Nro. único da nota.");
				}

				for (Iterator<Map.Entry<String, String>> it = querys.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, String> entry = it.next();
					String sql = entry.getValue();

					PreparedStatement pstm = null;

					try {
						pstm = jdbcWrapper.getPreparedStatementForSearch(sql);
						pstm.setBigDecimal(1, nuNota);
						// The rows are never read; running the query is what takes the locks.
						pstm.executeQuery();
					} catch (Exception ex) {
						StringBuffer sb = new StringBuffer();
						sb.append("Falha ao executar o bloqueio da tabela ");
						sb.append(entry.getKey()).append(" para a nota de Nro. único ").append(nuNota).append(".");
						sb.append("\n[Query] ").append(sql);
						// The error carries the table, note number and SQL, with the JDBC error as
						// its cause. The remaining tables and notes are not tried.
						IllegalStateException error = new IllegalStateException(sb.toString());
						error.initCause(ex);
						throw error;
					} finally {
						JdbcUtils.closeStatement(pstm);
					}

				}
			}

		} finally {
			// Closes the JDBC session before the Jape session handle it was opened under.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

	}

}
