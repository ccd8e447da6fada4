/*
 * Reads financial rows due in a window from today to DAYS_INTERVAL days ahead, using one of two
 * SQL resources, and filters them by comma-separated bank account and company code lists.
 * getContas and getPagamentos open a session and a JDBC wrapper, delegate to a private query
 * method, and close both in finally. Each private method binds the date range, checks both code
 * lists, appends them as IN clauses and an ordering, and turns each result row into a 12-element
 * array.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class LevelsFluxoDeCaixaHelper {

	/**
	 * Days added to the current moment to get the window end; run on the 1st, the window ends on
	 * the 16th.
	 */
	public static final int DAYS_INTERVAL = 15;

	/**
	 * Any exception is passed to MGEModelException.throwMe, and the wrapper and session are closed
	 * whether or not the query succeeds.
	 */
	public static Collection getContas(String empresas, String contas) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		Collection<Object[]> resultQuery = new ArrayList<Object[]>();

		try {

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			resultQuery = getContasPeriodo(jdbc, empresas, contas);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return resultQuery;
	}

	/**
	 * Same lifecycle as getContas, but runs the payments SQL, whose rows place their columns
	 * differently.
	 */
	public static Collection getPagamentos(String empresas, String contas) throws Exception {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		Collection<Object[]> resultQuery = new ArrayList<Object[]>();

		try {

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			resultQuery = getPagamentosPeriodo(jdbc, empresas, contas);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return resultQuery;
	}

	// Aceita apenas listas de códigos numéricos separados por vírgula
	private static void validarListaCodigos(String codigos) {
		// A null list skips the check; otherwise the whole string may hold only digits,
		// whitespace, commas, dots or hyphens, so "1, 2,3" passes and "1;2" throws.
		if (codigos != null && !codigos.matches("[\\d\\s,.-]*")) {
			throw new IllegalArgumentException("Lista de códigos inválida: " + codigos);
		}
	}

	private static Collection<Object[]> getContasPeriodo(JdbcWrapper jdbc, String empresas, String contas) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		Collection<Object[]> resultQuery = new ArrayList<Object[]>();

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, DAYS_INTERVAL);

		Timestamp dtIni = new Timestamp(TimeUtils.getToday());
		Timestamp dtFin = new Timestamp(calendar.getTimeInMillis());

		// SQL Completo
		query.loadSql(LevelsFluxoDeCaixaHelper.class, "levelsFluxoCaixa_queContasPeriodo.sql");

		// "Preenche" os parâmetros da SQL
		query.setNamedParameter("DATA_INI", dtIni);
		// The window end keeps the current time of day, since it comes from Calendar.getInstance
		// rather than from TimeUtils.getToday.
		query.setNamedParameter("DATA_FIM", dtFin);

		// The lists are checked here because they are concatenated into the SQL text instead of
		// being bound as parameters.
		validarListaCodigos(contas);
		validarListaCodigos(empresas);

		// These clauses are appended to the end of the loaded SQL, so that text must stop where
		// further AND conditions can follow.
		query.appendSql("    AND nullValue(CTA.CODCTABCOINT,0) IN (" + contas + ")");
		query.appendSql("    AND FIN.CODEMP IN (" + empresas + ")");
		// Rows come ordered by due date and, within a date, by largest amount first.
		query.appendSql("  ORDER BY FIN.DTVENC, FIN.VLRDESDOB DESC  ");

		ResultSet result = query.executeQuery();

		while (result.next()) {

			// Callers can reach the values only by position: index 1 is DTVENC, 2 is NUFIN as an
			// int, 10 is VALOR and 11 is VALORLIQ.
			resultQuery.add(new Object[] { result.getString("FINANCEIRO"), result.getTimestamp("DTVENC"), result.getInt("NUFIN"), result.getString("NOMEFANTASIA"),
					result.getString("DESCRNAT"), result.getString("CENTRO"), result.getString("PARCEIRO"), result.getString("NOTA"), result.getString("DATANEG"),
					result.getString("DESCRICAO"), result.getDouble("VALOR"), result.getDouble("VALORLIQ") });
		}

		return resultQuery;

	}

	private static Collection<Object[]> getPagamentosPeriodo(JdbcWrapper jdbc, String empresas, String contas) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		Collection<Object[]> resultQuery = new ArrayList<Object[]>();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, DAYS_INTERVAL);

		Timestamp dtIni = new Timestamp(TimeUtils.getToday());
		Timestamp dtFin = new Timestamp(calendar.getTimeInMillis());

		// SQL Completo
		query.loadSql(LevelsFluxoDeCaixaHelper.class, "levelsFluxoCaixa_quePagamentosPeriodo.sql");

		// "Preenche" os parâmetros da SQL
		query.setNamedParameter("DATA_INI", dtIni);
		query.setNamedParameter("DATA_FIM", dtFin);

		validarListaCodigos(contas);
		validarListaCodigos(empresas);

		query.appendSql("    AND nullValue(CTA.CODCTABCOINT,0) IN (" + contas + ")");
		query.appendSql("    AND FIN.CODEMP IN (" + empresas + ")");
		query.appendSql("  ORDER BY FIN.DTVENC, FIN.VLRDESDOB DESC  ");

		ResultSet result = query.executeQuery();

		while (result.next()) {

			// Index 1 comes from DATA instead of DTVENC, and indexes 3 to 5 hold NATUREZA, CENTRO
			// and NOMEFANTASIA, whereas the accounts rows hold NOMEFANTASIA, DESCRNAT and CENTRO
			// there.
			resultQuery.add(new Object[] { result.getString("FINANCEIRO"), result.getTimestamp("DATA"), result.getInt("NUFIN"), result.getString("NATUREZA"),
					result.getString("CENTRO"), result.getString("NOMEFANTASIA"), result.getString("PARCEIRO"), result.getString("NOTA"), result.getString("DATANEG"),
					result.getString("DESCRICAO"), result.getDouble("VALOR"), result.getDouble("VALORLIQ") });
		}

		return resultQuery;

	}
}
