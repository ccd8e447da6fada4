/*
 * Builds TGFPMPE, a table of average unit values per company, product and month, for the months
 * between two timestamps. geracaoDados opens the session and stops early if TGFPEIN has no rows.
 * If TGFPMPE already has rows in the range, it refuses to continue when qualifying notes exist
 * from the month after dataFim onward; otherwise it deletes those months and regenerates them.
 * gerarDados steps month by month, copying view rows and then carrying forward the previous
 * month's pairs that are still missing. All inserts go through insertTGFPMPE on the one shared
 * JdbcWrapper.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class PrecoMedioProdutoEmpresaDynaformHelper extends DynaformHelperAdapter {

	/**
	 * Sessions are opened here and closed in reverse order in finally. Any exception, including
	 * the registered CORE_E02810 error, is rethrown through MGEModelException.throwMe.
	 */
	public void geracaoDados(Timestamp dataInicio, Timestamp dataFim) throws Exception, MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queryTGFPEIN = new NativeSql(jdbc);
			queryTGFPEIN.appendSql("SELECT 1 FROM TGFPEIN");
			queryTGFPEIN.setReuseStatements(true);

			ResultSet rs = queryTGFPEIN.executeQuery();
			// An empty TGFPEIN means no rows are read, deleted or inserted.
			if (!rs.next()) {
				return;
			}

			if (temDadosGeradosNaRef(jdbc, dataInicio, dataFim)) {
				// Existing months may only be regenerated when no qualifying note is dated in or
				// after the month following dataFim.
				if(temNotasLancadasAposGeracaoRef(jdbc, dataFim)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02810",
							new Exception("Já possui geração para a referência informada. Nestes casos só é possível fazer a geração caso não tenha notas lançadas."));
				}
				
				// Deleting first stops the inserts from adding a second row for months already
				// stored.
				deletarDadosPMPERef(jdbc, dataInicio, dataFim);				
				gerarDados(jdbc, dataInicio, dataFim);
			} else {
				gerarDados(jdbc, dataInicio, dataFim);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private void gerarDados(JdbcWrapper jdbc, Timestamp dataInicio, Timestamp dataFim) throws Exception {
		// Gerando dados novos.
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(dataInicio.getTime());
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(dataFim.getTime());

		Date date = start.getTime();

		// Steps start from the exact dataInicio timestamp while it stays strictly before end. For
		// example, if the start is on day 15 and the end is on day 10 two months later, only two
		// steps run, so the end month is not generated.
		while (start.before(end)) {

			NativeSql queryView = new NativeSql(jdbc);
			ResultSet resultado = null;
			try {

				// Pegar mes da referencia
				Timestamp dtInitAnt = new Timestamp(date.getTime());
				// Only view rows whose DTREF equals the current step's month start are read.
				// Months from the current database month onward give no rows.
				queryView.appendSql("SELECT * FROM VGF_BASEIPI_NEGOC_INTERDEPENDE WHERE DTREF = ${user.name}.SNK_TRUNC_DATE(:DTINIANT, 'MM') "
						+ "AND DTREF < ${user.name}.SNK_TRUNC_DATE(addmonths(dbdate(),0), 'MM')");
				
				queryView.setReuseStatements(true);
				queryView.setNamedParameter("DTINIANT", dtInitAnt);

				resultado = queryView.executeQuery();

				// Null keeps each view row's own DTREF. The carry-forward call that follows must
				// run after this insert, because it copies only pairs that still lack a row for
				// this step.
				insertTGFPMPE(jdbc, resultado, null);

				// Colocar produtos da referencia que não tem referencia.
				inserirTGFMPEdaReferenciaAnterior(jdbc, dtInitAnt);

			} finally {
				JdbcUtils.closeResultSet(resultado);
				NativeSql.releaseResources(queryView);
			}

			// Calendar.add clamps the day. A start on day 31 becomes day 28 or 29 after February
			// and stays on that day for later months.
			start.add(Calendar.MONTH, 1); // add 1 month
			date = start.getTime();
		}
	}

	private void deletarDadosPMPERef(JdbcWrapper jdbc, Timestamp dataInicio, Timestamp dataFim) throws Exception {
		NativeSql deleteTGFPMPE = null;
		try {
			deleteTGFPMPE = new NativeSql(jdbc);
			deleteTGFPMPE.setReuseStatements(true);
			deleteTGFPMPE.setBatchUpdateSize(1000);

			// Both bounds are truncated to month start. Rows dated from the first day of
			// dataInicio's month through the first day of dataFim's month are removed.
			deleteTGFPMPE.appendSql("DELETE FROM TGFPMPE WHERE DTREF "
					+ "BETWEEN ${user.name}.SNK_TRUNC_DATE(:DTINIANT, 'MM') AND ${user.name}.SNK_TRUNC_DATE(:DTFIMANT, 'MM') ");
			deleteTGFPMPE.setNamedParameter("DTINIANT", dataInicio);
			deleteTGFPMPE.setNamedParameter("DTFIMANT", dataFim);

			// Only one statement is queued, and flushBatchTail sends it at once.
			deleteTGFPMPE.addBatch();
			deleteTGFPMPE.flushBatchTail();

		} finally {
			NativeSql.releaseResources(deleteTGFPMPE);
		}
	}

	private void inserirTGFMPEdaReferenciaAnterior(JdbcWrapper jdbc, Timestamp dataInicio) throws Exception {

		ResultSet result = null;
		NativeSql queryInsertProd = new NativeSql(jdbc);

		try {

			// Selects rows of the month before :DTREF whose company and product have no row with
			// DTREF exactly equal to :DTREF. The timestamp is compared as passed, not truncated.
			queryInsertProd
					.appendSql("SELECT * FROM TGFPMPE ANT WHERE NOT EXISTS( "
							+ "SELECT 1 FROM TGFPMPE ATUAL "
							+ "WHERE ATUAL.CODEMP = ANT.CODEMP AND ATUAL.CODPROD = ANT.CODPROD ");
			queryInsertProd.appendSql("AND ATUAL.DTREF = :DTREF) AND ANT.DTREF = addmonths(:DTREF, -1)");

			queryInsertProd.setNamedParameter("DTREF", dataInicio);

			queryInsertProd.setReuseStatements(true);
			result = queryInsertProd.executeQuery();

			// Copied rows take this step's timestamp and keep the previous month's VLRUNITMEDIO.
			insertTGFPMPE(jdbc, result, dataInicio);

		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(queryInsertProd);
		}
	}

	/**
	 * Reads resultado to the end, queuing one insert per row in batches of 1000; flushBatchTail
	 * sends the remainder. An empty result inserts nothing. When dtRefAnt is null, each row's own
	 * DTREF is used.
	 */
	private void insertTGFPMPE(JdbcWrapper jdbc, ResultSet resultado, Timestamp dtRefAnt) throws Exception {

		NativeSql sqlInsertUpdateUltExec = null;

		try {

			sqlInsertUpdateUltExec = new NativeSql(jdbc);
			sqlInsertUpdateUltExec.setReuseStatements(true);
			sqlInsertUpdateUltExec.setBatchUpdateSize(1000);
			sqlInsertUpdateUltExec.appendSql(" INSERT INTO TGFPMPE (CODEMP, CODPROD, DTREF, VLRUNITMEDIO) "
					+ "VALUES(:CODEMP,:CODPROD, :DTREF, :VLRUNITMEDIO)");

			while (resultado.next()) {

				sqlInsertUpdateUltExec.setNamedParameter("CODEMP", resultado.getInt("CODEMP"));
				sqlInsertUpdateUltExec.setNamedParameter("CODPROD", resultado.getInt("CODPROD"));

				if (dtRefAnt == null) {
					sqlInsertUpdateUltExec.setNamedParameter("DTREF", resultado.getTimestamp("DTREF"));
				} else {
					sqlInsertUpdateUltExec.setNamedParameter("DTREF", dtRefAnt);
				}

				sqlInsertUpdateUltExec.setNamedParameter("VLRUNITMEDIO", resultado.getDouble("VLRUNITMEDIO"));
				sqlInsertUpdateUltExec.addBatch();
			}

			sqlInsertUpdateUltExec.flushBatchTail();

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(sqlInsertUpdateUltExec);
		}

	}

	/**
	 * Returns true when at least one TGFPMPE row lies in the month-truncated range from dataInicio
	 * to dataFim.
	 */
	private boolean temDadosGeradosNaRef(JdbcWrapper jdbc, Timestamp dataInicio, Timestamp dataFim) throws Exception {

		NativeSql queryDados = new NativeSql(jdbc);

		ResultSet resultado = null;
		try {
			queryDados.appendSql("SELECT 1 FROM TGFPMPE "
					+ "WHERE DTREF BETWEEN ${user.name}.SNK_TRUNC_DATE(:DTINIANT, 'MM') AND ${user.name}.SNK_TRUNC_DATE(:DTFIMANT, 'MM')");

			queryDados.setReuseStatements(true);
			queryDados.setNamedParameter("DTINIANT", dataInicio);
			queryDados.setNamedParameter("DTFIMANT", dataFim);
			resultado = queryDados.executeQuery();

			return resultado.next();

		} finally {
			JdbcUtils.closeResultSet(resultado);
			NativeSql.releaseResources(queryDados);
		}
	}
	
	/**
	 * Counts joined item lines, not notes, so one note with three qualifying items counts three.
	 * Only notes dated from the first day of the month after dataFim onward are counted.
	 */
	private boolean temNotasLancadasAposGeracaoRef(JdbcWrapper jdbc, Timestamp dataFim) throws Exception {
		NativeSql queryDados = new NativeSql(jdbc);

		ResultSet resultado = null;
		BigDecimal tot = BigDecimal.ZERO;
		try {
			queryDados.appendSql(
					"SELECT COUNT(1) AS CONT FROM TGFCAB CAB "
					+ "INNER JOIN TGFITE I ON I.NUNOTA = CAB.NUNOTA "
					+ "INNER JOIN TGFPAR PAR ON PAR.CODPARC = CAB.CODPARC "
					+ "INNER JOIN TGFTOP TPO ON TPO.CODTIPOPER = CAB.CODTIPOPER "
					+ "AND TPO.DHALTER = CAB.DHTIPOPER "
					+ "WHERE CAB.DTNEG >= ${user.name}.SNK_TRUNC_DATE(addmonths(:DTFIM,+1), 'MM') "
					+ "AND nullvalue(PAR.PARCINTER, 'N') = 'S' "
					+ "AND CAB.STATUSNOTA = 'L' "
					+ "AND CAB.STATUSNFE = 'A' "
					+ "AND nullvalue(I.VLRIPI, 0) > 0 "
					+ "AND TPO.ATUALLIVFIS = 'S'");

			queryDados.setReuseStatements(true);
			queryDados.setNamedParameter("DTFIM", dataFim);
			resultado = queryDados.executeQuery();

			
			if (resultado.next()) {
				tot = resultado.getBigDecimal("CONT");
			}
			
			// If the query returns no row, tot stays zero and the result is false.
			if(tot.compareTo(BigDecimal.ZERO) <= 0) {
				return false;
			} else {
				return true;
			}
		
		} finally {
			JdbcUtils.closeResultSet(resultado);
			NativeSql.releaseResources(queryDados);
		}
		
	}
}
