/*
 * Scheduled action that refreshes digital-signature status for pending documents. Each tick first
 * checks an optional feature and a minimum interval measured from lastExecution. It then reads
 * transaction and requester pairs from TSIDAS whose STATUS matches S. For each transaction it asks
 * DigitalSignatureManager to refresh the status, and it downloads the signed documents when any
 * returned document has status A. Every tick not stopped by those first two checks resets
 * lastExecution, whether it found work, found none or failed.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.assinaturadigital.DigitalSignatureManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.DocumentoAssinadoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class DocumentoAssinadoJob implements ScheduledAction {

	/**
	 * Kept across ticks on the same instance; it stays null until the first completed run, so the
	 * first tick always skips the interval check.
	 */
	private Timestamp lastExecution;

	@Override
	public void onTime(ScheduledActionContext scheduledActionContext) {
		// Without the optional feature, the job does nothing and leaves lastExecution unchanged.
		if (!SASUtil.temOpcional("30738"))
			return;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		Map<Long, String> tidByCgcSender = new HashMap<>();
		try {
			// The interval is compared in minutes: with an interval of 10 and a last run 7 minutes
			// ago, diffInMinutes is 7 < 10, so the tick returns without touching lastExecution.
			int jobInterval = MGECoreParameter.getParameterAsInt("core.intervalo.job.assinatura.digital");
			if (lastExecution != null) {
				long diffInMinutes = TimeUtils.getDifferenceInMinutes(TimeUtils.getNow(), lastExecution);
				if (diffInMinutes < jobInterval)
					return;
			}
			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT(TRANSACTIONID), IDSOLICITANTE FROM TSIDAS WHERE STATUS LIKE :STATUS GROUP BY IDSOLICITANTE, TRANSACTIONID");
			sql.setNamedParameter("STATUS", "S");
			rs = sql.executeQuery();
			// The map is keyed by transaction id, so if one id appears with several requesters,
			// only the last row read is kept.
			while (rs.next())
				tidByCgcSender.put(rs.getLong("TRANSACTIONID"), rs.getString("IDSOLICITANTE"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException s) {
					s.printStackTrace();
				}
		}
		// An empty map, including one left by a failed query, still counts as a run and restarts
		// the interval.
		if (tidByCgcSender.isEmpty()) {
			System.out.println("Nenhum documento necessita ter o status da sua assinatura digital atualizado!");
			lastExecution = TimeUtils.getNow();
		} else {
			try {
				DigitalSignatureManager dsm = new DigitalSignatureManager();
				Long transactionId;
				String requesterId;
				for (Map.Entry<Long, String> entry : tidByCgcSender.entrySet()) {
					transactionId = entry.getKey();
					requesterId = entry.getValue();
					System.out.println(
							"Verificando assinatura digital para o TRANSACTIONID " + transactionId + "...");
					// The same manager serves every entry, so each transaction's requester must be
					// set on it before that transaction is refreshed.
					dsm.setRequesterID(requesterId);
					List<DocumentoAssinadoVO> docAssinadosRetornoList = 
						dsm.refreshSignatureStatus(transactionId, true, false);
					for (DocumentoAssinadoVO documentoAssinadoVO : docAssinadosRetornoList) {
						String status = documentoAssinadoVO.getSTATUS();
						// One document with status A is enough: the signed documents are
						// downloaded once for the transaction, and the scan stops.
						if ("A".equals(status)){
							dsm.downloadsSignatedDocuments(transactionId);
							break;
						}
					}
					System.out.println("Assinatura digital verificada com sucesso!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Set in finally so that even a failed pass restarts the interval.
				lastExecution = TimeUtils.getNow();
			}
		}
	}
}
