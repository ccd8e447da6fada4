/*
 * Rebuilds the TGFUVC consolidation table of last purchase and sale data, working through
 * NativeSql. limparUltCompraVenda empties the table, or with a month count deletes only rows from
 * a cutoff month onward, retrying failed deletes every five seconds. consolidaUltCompraVenda picks
 * a start month and walks forward one period at a time up to now, running the sale query and then
 * the purchase query for each period. The start month is one month past the newest TGFUVC month
 * when back-dating is configured and the table has rows, otherwise the earliest TGFCAB month.
 * nextPeriod and nextCal share one Calendar cursor: nextPeriod reads the period bounds from it and
 * nextCal moves it to the next period start.
 */
package br.com.meldaria.modelcore.analisegiro;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConsolidacaoUltimaCompraVenda {
	/**
	 * Tipo de consolidação: 0 = Mensal, outro valor = Semanal
	 */
	static private final int MENSAL = 0;
	static private final int SEMANAL = 0;
	
	/**
	 * Console logging per period is on unless the system property is set to something other than
	 * true; Boolean.parseBoolean ignores case, so the default TRUE enables it.
	 */
	static private final boolean LOG = Boolean.parseBoolean(System.getProperty("log.consolidacao.ultima.compra.venda", "TRUE"));
	/**
	 * SDFH carries the time and is used for the log line prefix; SDF is date-only and formats the
	 * period bounds.
	 */
	static private final SimpleDateFormat SDFH = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	static private final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Passing 0 skips the cutoff calculation, so the whole table is emptied with TRUNCATE or
	 * DELETE.
	 */
	static public void limparUltCompraVenda(JdbcWrapper jdbc) throws Exception{
		limparUltCompraVenda(jdbc, 0);
	}
	
	/**
	 * With meses > 0, deletes only rows dated on or after the first day of the month meses months
	 * before the base date from getDataBaseParaExclusaoTGFUVC; otherwise deletes every row.
	 */
	static public void limparUltCompraVenda(JdbcWrapper jdbc, int meses) throws Exception{
		// On failure, giving up needs both the attempt count to reach skw.clear.tgfuvc.retry.max
		// and five minutes to pass; with the property at its default 0, the catch never throws and
		// the loop retries until the delete succeeds.
		long maxTimeAutoRetry = TimeUtils.add(System.currentTimeMillis(), 5, Calendar.MINUTE);
		int maxAutoRetry = Integer.parseInt(System.getProperty("skw.clear.tgfuvc.retry.max", "0"));		
		int cmdPos = 0;
		Timestamp dtRef = null;
		// Indexes 0 and 1 empty the whole table; index 2 is the date-bounded delete used when
		// meses > 0.
		final String[] cmdExclusao = {"TRUNCATE TABLE TGFUVC", "DELETE FROM TGFUVC", "DELETE FROM TGFUVC WHERE DTREF >= :DTREF"};
		
		if (meses > 0) {
			Timestamp maiorTGFUVC = getDataBaseParaExclusaoTGFUVC(jdbc);
			// An empty TGFUVC gives no base date, so there is nothing to delete.
			if (maiorTGFUVC == null) return;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(maiorTGFUVC.getTime());
			// Example: a base date in month M with meses = 3 gives midnight on the first day of
			// month M-3, so rows from M-3 through M and later are deleted and older rows are kept.
			cal.add(Calendar.MONTH, meses * -1);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			TimeUtils.clearTime(cal);
			dtRef = new Timestamp(cal.getTimeInMillis());
			cmdPos = 2;
		}
		
		for (int i = 0; maxAutoRetry == 0 || (i < maxAutoRetry || System.currentTimeMillis() < maxTimeAutoRetry); i ++) {
			// Each attempt builds a fresh NativeSql, released in finally whether the statement
			// succeeds or fails.
			NativeSql queUvc = new NativeSql(jdbc);
			try {
				queUvc.appendSql(cmdExclusao[cmdPos]);
				// Only the date-bounded command has the :DTREF parameter.
				if (dtRef != null) queUvc.setNamedParameter("DTREF", dtRef);
				queUvc.executeUpdate();
				break;
			} catch (Exception ex) {
				// The error is registered under CORE_E03344 with the original exception attached
				// as its cause.
				if (maxAutoRetry != 0 && (i >= maxAutoRetry && System.currentTimeMillis() >= maxTimeAutoRetry)) {
					RuntimeException re = (RuntimeException)SKError.registry(TSLevel.ERROR, "CORE_E03344", new RuntimeException("Não foi possível limpar os registros da tabela TGFUVC.\n" + ex.toString() + "\nVocê pode tentar limpar manualmente usando a opção de limpeza na opção do Agendador de Consolidação."));
					re.initCause(ex);
					throw re;
				} else {
					// Whole-table clears switch between TRUNCATE and DELETE on each failure (0 to
					// 1 to 0); the date-bounded delete stays at index 2.
					cmdPos = dtRef != null ? 2 : (cmdPos == 0 ? 1 : 0);
					Thread.sleep(5000);
				}
			} finally {
				NativeSql.releaseResources(queUvc);
			}
		}
		
	}
	
	/**
	 * Both queries are loaded once from classpath resources beside this class and reuse their
	 * statements, so only DTINI and DTFIM are rebound for each period.
	 */
	static public void consolidaUltCompraVenda(JdbcWrapper jdbc) throws Exception {
		NativeSql queUltVenda = null;
		NativeSql queUltCompra = null;
		try {			
			queUltCompra = new NativeSql(jdbc);
			queUltCompra.loadSql(ConsolidacaoUltimaCompraVenda.class, "queUltCompra.sql");
			queUltCompra.setReuseStatements(true);
		
			queUltVenda = new NativeSql(jdbc);
			queUltVenda.loadSql(ConsolidacaoUltimaCompraVenda.class, "queUltVenda.sql");
			queUltVenda.setReuseStatements(true);
					
			// 0 selects monthly periods; any other value selects the roughly ten-day periods built
			// in nextPeriod.
			int tipoConsolidacao = MGECoreParameter.getParameterAsInt("br.com.meldaria.tipo.consolidacao.compra.venda.giro");
			int mesesRetroagir = MGECoreParameter.getParameterAsInt("br.com.meldaria.meses.retroagir.consolidacao.compra.venda.giro");
			Timestamp hoje = TimeUtils.getNow();
									
			Timestamp dtRef = null;
			// With back-dating configured, consolidation resumes one month after the newest month
			// already in TGFUVC, so months up to that one are not run again.
			if (mesesRetroagir > 0) {
				dtRef = getMaiorDataTGFUVC(jdbc);
				if (dtRef != null) dtRef = new Timestamp(TimeUtils.add(dtRef.getTime(), 1, Calendar.MONTH));
			}
			// With back-dating off or an empty TGFUVC, start from the earliest TGFCAB month; a
			// null there skips consolidation entirely.
			if (dtRef == null) dtRef = getDtMin(jdbc);
			
			if (dtRef != null) {
				
				Calendar cal = Calendar.getInstance();
			    cal.setTimeInMillis(dtRef.getTime());
				
				// dtRef is reread from the cursor after each nextCal, so the loop runs while a
				// period start is not after now; the last period may end in the future.
				for (; dtRef.compareTo(hoje) <= 0; dtRef = new Timestamp(cal.getTimeInMillis())) {
				    Period period = nextPeriod(cal, tipoConsolidacao);				
					
					Timestamp tempo = TimeUtils.getNow();					
					// Each query is bracketed by an INI and a FIM log line, and the FIM line
					// carries the elapsed time as mm:ss.
					log(period, true, false, "0");
					queUltVenda.setNamedParameter("DTINI", period.ini);
					queUltVenda.setNamedParameter("DTFIM", period.fim);
					queUltVenda.executeUpdate();
					log(period, true, true, TimeUtils.milisegundos2mmss(TimeUtils.getNow().getTime() - tempo.getTime()));
					
					tempo = TimeUtils.getNow();
					log(period, false, false, "0");
					queUltCompra.setNamedParameter("DTINI", period.ini);
					queUltCompra.setNamedParameter("DTFIM", period.fim);
					queUltCompra.executeUpdate();
					log(period, false, true, TimeUtils.milisegundos2mmss(TimeUtils.getNow().getTime() - tempo.getTime()));
									
					nextCal(cal, tipoConsolidacao);
				}
			}
		} finally {
			NativeSql.releaseResources(queUltCompra);
			NativeSql.releaseResources(queUltVenda);		
		}
	}
	
	/**
	 * Start and end of one consolidation period, bound to the queries as DTINI and DTFIM.
	 */
	static private class Period {
		Timestamp ini;
		Timestamp fim;
		
		Period(Timestamp ini, Timestamp fim){
			this.ini = ini;
			this.fim = fim;
		}
		
	}
	
	/**
	 * Takes each TIPMOV's newest month and returns the earliest of those, so the cutoff follows
	 * the movement type whose data stops soonest; null when the table has no rows.
	 */
	static private Timestamp getDataBaseParaExclusaoTGFUVC(JdbcWrapper jdbc) throws Exception {
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql("SELECT ");
			query.appendSql("    MIN(X.DTREF) AS DTREF");
			query.appendSql(" FROM");
			query.appendSql("    (SELECT TIPMOV, MAX(truncMonth(DTREF)) AS DTREF");
			query.appendSql("     FROM TGFUVC");
			query.appendSql(" \t  GROUP BY TIPMOV) X");
			
			ResultSet rs = query.executeQuery();
			if (!rs.next()) return null;
			return rs.getTimestamp("DTREF");
		} finally {
			NativeSql.releaseResources(query);
		}
	}
	
	/**
	 * Newest DTREF in TGFUVC truncated to its month; null when the table is empty.
	 */
	static private Timestamp getMaiorDataTGFUVC(JdbcWrapper jdbc) throws Exception {
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql("SELECT MAX(truncMonth(DTREF)) AS DTREF");
			query.appendSql(" FROM TGFUVC");
			
			ResultSet rs = query.executeQuery();
			if (!rs.next()) return null;
			return rs.getTimestamp("DTREF");
		} finally {
			NativeSql.releaseResources(query);
		}
	}
	
	/**
	 * Earliest date in TGFCAB across DTNEG, DTENTSAI and DTMOV, with a null column counted as the
	 * current time, moved to the first day of its month at midnight.
	 */
	static private Timestamp getDtMin(JdbcWrapper jdbc) throws Exception {
		NativeSql queNotasMensal = null;
		try {
			queNotasMensal = new NativeSql(jdbc);

			// dialeto 0: Oracle
			if (jdbc.getDialect() == 0) {				
				queNotasMensal.appendSql("SELECT");
				queNotasMensal.appendSql("     MIN(LEAST(NVL(DTNEG,SYSDATE),NVL(DTENTSAI,SYSDATE),NVL(DTMOV,SYSDATE))) AS DTREF");
				queNotasMensal.appendSql(" FROM TGFCAB");
			} else {
				// This branch finds each row's minimum with a VALUES row constructor and
				// ISNULL/GETDATE, then takes the minimum over all rows.
				queNotasMensal.appendSql("SELECT MIN(X.DTREF) AS DTREF FROM");
				queNotasMensal.appendSql(" (SELECT");
				queNotasMensal.appendSql("     (SELECT MIN(i) FROM (");
				queNotasMensal.appendSql("\t\tVALUES");
				queNotasMensal.appendSql("\t\t   (ISNULL(DTNEG,GETDATE())),");
				queNotasMensal.appendSql("\t\t   (ISNULL(DTENTSAI,GETDATE())),");
				queNotasMensal.appendSql("\t\t   (ISNULL(DTMOV,GETDATE()))");
				queNotasMensal.appendSql("     ) AS T(i)");
				queNotasMensal.appendSql("  ) AS DTREF");
				queNotasMensal.appendSql(" FROM TGFCAB) X");
			}
			
			ResultSet rs = queNotasMensal.executeQuery();
			if (!rs.next()) return null;
			Timestamp t = rs.getTimestamp("DTREF");
			if (t != null) {
				t = TimeUtils.getMonthStart(t);
				t = TimeUtils.clearTime(t);
			}
			return t;
		} finally {
			NativeSql.releaseResources(queNotasMensal);
		}
	}
	
	/**
	 * Prints lines shaped like "[INI-<now>] Consolidação venda -> período: <ini> à <fim>"; the
	 * elapsed time is appended only on the FIM line.
	 */
	static private void log(Period period, boolean venda, boolean finalizando, String tempo) throws Exception{
		if (LOG) {
			StringBuilder sb = new StringBuilder();
			sb.append("[").append(finalizando ? "FIM-" : "INI-").append(SDFH.format(TimeUtils.getNow())).append("] ");
			sb.append("Consolidação ").append(venda ? "venda" : "compra").append(" -> período: ").append(SDF.format(period.ini)).append(" à ").append(SDF.format(period.fim));
			if (finalizando) sb.append(" [Tempo: ").append(tempo).append("]"); 			
			System.out.println(sb.toString());			
		}
	}
	
	/**
	 * Reads the period from the cursor without moving it. Monthly ends at the cursor's month end.
	 * Otherwise the end is the cursor plus 10 days, clamped to month end when that crosses into
	 * the next month; e.g. starts on days 1, 12 and 23 give 1–11, 12–22 and 23 to month end.
	 */
	static private Period nextPeriod(Calendar cal, int tipoConsolidacao) {
		Timestamp ini = null;
		Timestamp fim = null;
		
		if (tipoConsolidacao == MENSAL) {
			ini = new Timestamp(cal.getTimeInMillis());
			fim = new Timestamp(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
		} else { // tipo de consolidação = SEMANAL
			ini = new Timestamp(cal.getTimeInMillis());
			fim = new Timestamp(TimeUtils.add(cal.getTimeInMillis(), 10, Calendar.DAY_OF_MONTH));
			Calendar calFim = Calendar.getInstance();
			calFim.setTimeInMillis(fim.getTime());
			if (cal.get(Calendar.MONTH) != calFim.get(Calendar.MONTH)) fim = new Timestamp(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
		}
		return new Period(ini, fim);
	}
	
	/**
	 * Matches nextPeriod: monthly adds one month and goes to its first day. Otherwise it adds 11
	 * days, one past the period end, and snaps to the first day of the new month when that leaves
	 * the month; e.g. day 23 plus 11 lands in the next month and becomes day 1.
	 */
	static private void nextCal(Calendar cal, int tipoConsolidacao) {
		if (tipoConsolidacao == MENSAL) {
			cal.add(Calendar.MONTH, 1);
			cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
		} else { // tipo de consolidação = SEMANAL
			int month = cal.get(Calendar.MONTH);
			cal.add(Calendar.DAY_OF_MONTH, 11);
			if (month != cal.get(Calendar.MONTH)) cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
		}		
	}
}
