/*
 * A scheduled job that drains the asynchronous cost-calculation queue. Each run checks whether job
 * execution is enabled, then reads the oldest TGFCCA rows with no LOG, joined to their note
 * headers. Each row becomes a CustoAssincrono, and the whole batch goes to
 * CustoAssincronoThreadFactory.calcular. A session and a JDBC wrapper are opened for each run and
 * closed in finally, whether or not the run fails.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.custo.CustoAssincrono;
import br.com.meldaria.modelcore.comercial.custo.CustoAssincronoThreadFactory;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class PrecoCustoJobBean implements ScheduledAction {
	public void onTime(ScheduledActionContext context) {
		try {
			// The method returns only when the parameter reads false. If reading the parameter
			// throws, the error is logged and processing still goes ahead.
			if (!MGECoreParameter.getParameterAsBoolean("com.calculo.custo.execucao.por.job"))
				return;
		} catch (Throwable e) {
			Logger.getLogger(PrecoCusto.CustoAssincronoTask.class.getSimpleName()).log(Level.INFO, "[PrecoCustoJobBean\t] Erro ao executar o job.");
			e.printStackTrace();
		}
		processaFila();
	}
	public void processaFila() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queTGFCCA = null;
		ResultSet rsTGFCCA;
		CustoAssincrono custo;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			boolean isOracle = jdbc.isOracle();
			// The batch size comes from this parameter, but it is replaced by 9999 below when job
			// execution is disabled.
			int qtdRegistros = MGECoreParameter.getParameterAsInt("com.quantidade.registros.tgfcca.executados.por.job.calculo.custo");
			ArrayList<CustoAssincrono> custos = new ArrayList<CustoAssincrono>();
			
			if (!MGECoreParameter.getParameterAsBoolean("com.calculo.custo.execucao.por.job"))
				qtdRegistros = 9999;
			
			queTGFCCA = new NativeSql(jdbc);
			queTGFCCA.appendSql("SELECT ");
			// Row limiting differs by database. Non-Oracle uses TOP n. Oracle wraps the ordered
			// query in a subselect filtered by ROWNUM, so the limit applies after ORDER BY
			// DHINCLUSAO and the oldest entries are taken first.
			if (!isOracle) {
				queTGFCCA.appendSql(" TOP " + qtdRegistros);
			} else {
				queTGFCCA.appendSql(" * FROM (SELECT ");
			}
			queTGFCCA.appendSql("       CCA.NUNOTA, ");
			queTGFCCA.appendSql("       CCA.UUID, ");
			queTGFCCA.appendSql("       CCA.PARAMS, ");
			queTGFCCA.appendSql("       CCA.TIPO, ");
			queTGFCCA.appendSql("       CCA.LOG, ");
			queTGFCCA.appendSql("       CCA.DHINCLUSAO, ");
			queTGFCCA.appendSql("       CAB.CODEMP, ");
			queTGFCCA.appendSql("       NULLVALUE(CAB.DTENTSAI, CAB.DTNEG) AS DTCALCULO ");
			queTGFCCA.appendSql("FROM TGFCCA CCA ");
			// The LEFT JOIN keeps queue rows that have no matching note, in which case CODEMP and
			// DTCALCULO come back null.
			queTGFCCA.appendSql("LEFT JOIN TGFCAB CAB ON CCA.NUNOTA = CAB.NUNOTA ");
			queTGFCCA.appendSql("WHERE CCA.LOG IS NULL ");
			queTGFCCA.appendSql(" ORDER BY CCA.DHINCLUSAO");
			if (isOracle) {
				queTGFCCA.appendSql(" ) CCA");
				queTGFCCA.appendSql("  WHERE ROWNUM <= " + qtdRegistros);
			}
			rsTGFCCA = queTGFCCA.executeQuery();
			while (rsTGFCCA.next()) {
				custo = new CustoAssincrono(rsTGFCCA.getBigDecimal("NUNOTA"), 
						 rsTGFCCA.getBigDecimal("CODEMP"), 
						 rsTGFCCA.getString("UUID"), 
						 rsTGFCCA.getString("TIPO"), 
						 rsTGFCCA.getString("PARAMS"), 
						 rsTGFCCA.getTimestamp("DHINCLUSAO"), 
						 rsTGFCCA.getTimestamp("DTCALCULO"));
				custos.add(custo);
			}

			// An empty queue skips the calculation call.
			if (!custos.isEmpty())
				CustoAssincronoThreadFactory.calcular(custos);
		} catch (Throwable e) {
			// Errors are logged at INFO and printed but never rethrown, so onTime returns normally
			// after a failed run.
			Logger.getLogger(PrecoCusto.CustoAssincronoTask.class.getSimpleName()).log(Level.INFO, "[PrecoCustoJobBean\t] Erro ao executar o job.");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
