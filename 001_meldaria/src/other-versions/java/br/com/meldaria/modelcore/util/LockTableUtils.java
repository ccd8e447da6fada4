/*
 * Takes database row locks on the rows of five note tables for one or more note numbers, so the
 * current transaction holds them until it ends. A single note is passed on as a one-element
 * collection, and each note is then locked by running one locking SELECT per table in the syntax
 * of the connection's dialect. The work is skipped when a system property turns it off, and it
 * requires a transaction that is already open. The two static SQL maps are filled once at class
 * load and only read afterwards.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Bloqueia no banco as tabelas relacionadas a nota: TGFCAB, TGFITE, TGFFIN,
 * TSILIB e TGFVAR.
 * 
 */
public class LockTableUtils {

	/**
	 * Boolean.valueOf is true only for "true" in any letter case, so any other value of the
	 * property turns locking off; when it is unset, locking is on.
	 */
	private static final boolean BLOCK_TRANSACTION = Boolean.valueOf(System.getProperty("skw.bloquear.nota.inicio.tx", "true"));

	/**
	 * Both maps key the same five table names, so the error message can name the table whichever
	 * dialect is chosen.
	 */
	private static Map<String, String> queryByTableForOracle = new HashMap<String, String>();
	private static Map<String, String> queryByTableForMSSQL;

	static {
		// FOR UPDATE holds the selected rows locked until the enclosing transaction commits or
		// rolls back, which is why an active transaction is required.
		queryByTableForOracle.put("TGFCAB", "SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = ? FOR UPDATE");
		queryByTableForOracle.put("TGFITE", "SELECT NUNOTA, SEQUENCIA FROM TGFITE WHERE NUNOTA = ? FOR UPDATE");
		queryByTableForOracle.put("TGFFIN", "SELECT NUFIN FROM TGFFIN WHERE NUNOTA = ? FOR UPDATE");
		queryByTableForOracle.put("TSILIB", "SELECT NUCHAVE, TABELA FROM TSILIB WHERE NUCHAVE = ? AND TABELA IN('TGFCAB','TGFITE') FOR UPDATE");
		queryByTableForOracle.put("TGFVAR", "SELECT NUNOTA, NUNOTAORIG FROM TGFVAR WHERE NUNOTA = ? FOR UPDATE");
		
		queryByTableForMSSQL = new HashMap<String, String>();
		// UPDLOCK with HOLDLOCK keeps the update locks, and the key range when no row matches,
		// until the transaction ends.
		queryByTableForMSSQL.put("TGFCAB", "SELECT NUNOTA FROM TGFCAB WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
		queryByTableForMSSQL.put("TGFITE", "SELECT NUNOTA, SEQUENCIA FROM TGFITE WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
		queryByTableForMSSQL.put("TGFFIN", "SELECT NUFIN FROM TGFFIN WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
		queryByTableForMSSQL.put("TSILIB", "SELECT NUCHAVE, TABELA FROM TSILIB WITH(UPDLOCK,HOLDLOCK) WHERE NUCHAVE = ? AND TABELA IN('TGFCAB','TGFITE')");
		queryByTableForMSSQL.put("TGFVAR", "SELECT NUNOTA, NUNOTAORIG FROM TGFVAR WITH(UPDLOCK,HOLDLOCK) WHERE NUNOTA = ?");
	}

	/**
	 * @param nuNota Nro. único da nota em questão.
	 * @throws Exception
	 */
	public static void lockNotaBD(BigDecimal nuNota) throws Exception {
		lockNotasBD(Arrays.asList(nuNota));
	}
	
	/**
	 * @param nuNotas Nro. único da nota em questão.
	 * @throws Exception
	 */
	public static void lockNotasBD(Collection<BigDecimal> nuNotas) throws Exception {
		// The copy is always a List, so it can be sorted below without touching the caller's
		// collection.
		Collection<BigDecimal> nuNotaCollection = new ArrayList<BigDecimal>(nuNotas);

		if (!BLOCK_TRANSACTION) {
			return;
		}

		// This check runs before the empty check, so an empty collection with no transaction
		// reports the missing transaction.
		if (!JapeSession.getCurrentSession().hasTransaction()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02324", new Exception("Não é possível bloquear o recurso sem uma transação ativa."));
		}

		if (nuNotaCollection == null || nuNotaCollection.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02325", new Exception("Não é possível bloquear o recurso sem informar o Nro. único da(s) nota(s)."));
		}

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Map<String, String> querys = null;
			// dialeto 1: MSSQL
			if (1 == jdbcWrapper.getDialect()) {
				querys = queryByTableForMSSQL;
			} else {
				querys = queryByTableForOracle;
			}

			// Sorting means every caller locks shared notes in ascending order, so two callers
			// locking overlapping sets take their locks in the same order.
			if (nuNotaCollection instanceof List) {
				Collections.sort((List<BigDecimal>) nuNotaCollection);
			}
			// Tables are locked in the HashMap's iteration order, not in the order they were put;
			// for notes [7, 3] all five queries run for 3, then all five for 7.
			for (BigDecimal nuNota : nuNotaCollection) {
				if (nuNota == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02326", new Exception("Não é possível bloquear o recurso sem informar o Nro. único da nota."));
				}

				Iterator<Map.Entry<String, String>> it = querys.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String sql = entry.getValue();
					PreparedStatement pstm = null;
					try {
						pstm = jdbcWrapper.getPreparedStatementForSearch(sql);
						pstm.setBigDecimal(1, nuNota);
						// The result set is not read, because running the query is enough to take
						// the locks.
						pstm.executeQuery();
					} catch (Exception ex) {
						StringBuffer sb = new StringBuffer();
						sb.append("Falha ao executar o bloqueio da tabela ");
						sb.append(entry.getKey()).append(" para a nota de Nro. único ").append(nuNota).append(".");
						sb.append("\n[Query] ").append(sql);
						// The first failing query stops the loop. Locks taken so far stay held by
						// the transaction, and the message carries the table, the note and the
						// SQL.
						IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02327", new IllegalStateException(sb.toString()));
						error.initCause(ex);
						throw error;
					} finally {
						JdbcUtils.closeStatement(pstm);
					}
				}

			}
		} finally {
			// The sessions are closed even on failure. The row locks belong to the transaction,
			// not to this session.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

	}
}
