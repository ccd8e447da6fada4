/*
 * Scheduled action that polls pending digital-signature transactions and downloads signed
 * documents. onTime returns at once when SASUtil.temOpcional("30738") is false, or when fewer
 * minutes than the configured interval have passed since lastExecution. Otherwise it reads each
 * transaction ID and requester with status S from TSIDAS in a short database session and closes
 * that session. Then, for each pair, it refreshes the status through one DigitalSignatureManager
 * and downloads once if any returned document has status A. lastExecution is reset after every run
 * that gets past the interval check, including empty or failed ones.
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
	 * Null until the first run completes, so the first call never waits. It is an instance field,
	 * so the throttling holds only while the same instance is reused.
	 */
	private Timestamp lastExecution;

	@Override
	public void onTime(ScheduledActionContext context) {
		if (!SASUtil.temOpcional("30738")) {
			return;
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		// Keyed by transaction ID, so if one transaction came back with two requesters, the row
		// read last wins.
		Map<Long, String> tidByCgcSender = new HashMap<>();
		try {
			int jobInterval = MGECoreParameter.getParameterAsInt("core.intervalo.job.assinatura.digital");

			// With an interval of 10 and a last run 7 minutes ago, 7 < 10, so the call returns
			// without touching the database.
			if (lastExecution != null
					&& TimeUtils.getDifferenceInMinutes(TimeUtils.getNow(), lastExecution) < jobInterval) {
				return;
			}
			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT DISTINCT(TRANSACTIONID), IDSOLICITANTE FROM TSIDAS WHERE STATUS LIKE :STATUS GROUP BY IDSOLICITANTE, TRANSACTIONID");
			sql.setNamedParameter("STATUS", "S");
			rs = sql.executeQuery();

			while (rs.next()) {
				tidByCgcSender.put(rs.getLong("TRANSACTIONID"), rs.getString("IDSOLICITANTE"));
			}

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

		// An empty map also follows a failure in the query block, so a failed read still waits a
		// full interval before retrying.
		if (tidByCgcSender.isEmpty()) {
			lastExecution = TimeUtils.getNow();
			return;
		}

		try {
			DigitalSignatureManager dsm = new DigitalSignatureManager();
			dsm.setOperacaoManual(false);
			for (Map.Entry<Long, String> entry : tidByCgcSender.entrySet()) {
				Long transactionId = entry.getKey();
				String requesterId = entry.getValue();
				// The manager is reused across transactions, so the requester is set again before
				// each refresh.
				dsm.setRequesterID(requesterId);

				List<DocumentoAssinadoVO> docAssinadosRetornoList = dsm.refreshSignatureStatus(transactionId, true,
						false);

				// Caso tenha um documento assinado faz só um download
				for (DocumentoAssinadoVO documentoAssinadoVO : docAssinadosRetornoList) {
					String status = documentoAssinadoVO.getSTATUS();

					if ("A".equals(status)) {
						dsm.downloadsSignatedDocuments(transactionId);
						break;
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs in finally, so an exception in one transaction's refresh or download ends
			// the loop and still restarts the interval.
			lastExecution = TimeUtils.getNow();
		}
	}

}
