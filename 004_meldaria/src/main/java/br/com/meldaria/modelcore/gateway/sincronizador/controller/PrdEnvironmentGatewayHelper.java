/*
 * Decides whether the environment is in production use and, if so, posts to the console's
 * movement-block endpoint. validate opens a session and a JDBC connection and runs a
 * dialect-specific query that returns a production percentage and a day count. It calls
 * updateSincronizador only when both values reach the thresholds. Unlike the stamp and blacklist
 * flows, the work is not wrapped in execWithTX. Errors are printed rather than rethrown.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BaseHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.error.HttpConectionException;
import br.com.meldaria.modelcore.gateway.sincronizador.service.ConsoleConnection;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class PrdEnvironmentGatewayHelper {

	/**
	 * Both thresholds are inclusive: exactly 80 percent together with 5 days counts as in
	 * production.
	 */
	private static final BigDecimal PERCENT_IN_PRD = new BigDecimal("80");
	private static final BigDecimal DAYS_IN_PRD = new BigDecimal("5");

	public static void validate() {

		JapeSession.SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = null;
		try {
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);
			try {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				PrdPercentDTO result = getPrdPercent(jdbc);
				if (alreadyInProduction(result)) {
					updateSincronizador();
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		} catch (Exception e) {
			// Errors from the query or the post end validate quietly, after printing.
			e.printStackTrace();
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	private static void updateSincronizador() throws HttpConectionException, MGEModelException {
		// This URL has no uuid segment and the post body is empty.
		String url = "/bloqueio-movimentos/codparc/" + BaseHelper.getCodParc() + "/ambiente/"
				+ BaseHelper.getTipoAplicacao();
		ConsoleConnection.HttpResponse response = ConsoleConnection.doPost(url, "", 1);
		// Statuses 200 to 204 count as success; any other status throws with the URL and the
		// response body in the message.
		if (response.getStatus() < 200 || response.getStatus() > 204) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07651", new MGEModelException(
					"Erro ao realizar patch sincronizador. URL: " + url + " , resposta: " + response.getResponseBody()));
		}
	}

	private static boolean alreadyInProduction(PrdPercentDTO prdPercent) {
		// BigDecimal.compareTo ignores scale, so 80.00 meets the threshold, while 79.9 percent
		// fails even after 30 days.
		return prdPercent.getPercent().compareTo(PERCENT_IN_PRD) >= 0
				&& prdPercent.getDays().compareTo(DAYS_IN_PRD) >= 0;
	}

	private static PrdPercentDTO getPrdPercent(JdbcWrapper jdbc) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(
				NativeSql.loadSQLFromResource(PrdEnvironmentGatewayHelper.class, "buscaPorcentagemProducao.sql"));
		// The query file holds variants for both databases; the one matching the connected
		// database is kept and the other is removed.
		if (InspetorUtils.isOracleDb()) {
			nativeSql.removeSQLComment("ORACLE");
			nativeSql.removeSQLBlock("SQLSERVER");
		} else {
			nativeSql.removeSQLComment("SQLSERVER");
			nativeSql.removeSQLBlock("ORACLE");
		}

		ResultSet result = nativeSql.executeQuery();
		PrdPercentDTO percent = null;
		// Only the first row is read, and the method returns null when the query yields no row.
		if (result.next()) {
			percent = new PrdPercentDTO(result.getBigDecimal("PORCENTAGEM_PRODUCAO"),
					result.getBigDecimal("DIAS_NOTAS_PRODUCAO"));
		}

		return percent;
	}

	/**
	 * Holds the percentage and the day count exactly as the query returned them.
	 */
	static class PrdPercentDTO {
		private BigDecimal percent;
		private BigDecimal days;

		public PrdPercentDTO(BigDecimal percent, BigDecimal days) {
			this.percent = percent;
			this.days = days;
		}

		public BigDecimal getPercent() {
			return percent;
		}

		public BigDecimal getDays() {
			return days;
		}
	}

}
