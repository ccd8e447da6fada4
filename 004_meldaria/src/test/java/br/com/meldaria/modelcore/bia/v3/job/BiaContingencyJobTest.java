package br.com.meldaria.modelcore.bia.v3.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.bia.v3.BiaUtils;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J145: with the synchronisation enabled, each pending contingency needs the partner the licence service names; the
 * licence stand-in refuses, so no contingency is taken up: none is sent, dropped or counted as a failed attempt.
 */
public class BiaContingencyJobTest extends JobTestCase {

	@Test
	public void leavesPendingContingenciesUntouchedWhenTheLicenceServiceRefuses() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.labs.bia.engines.dashboard.aba', 0, 'L', 'S')",
				"INSERT INTO CONTINGENCIAINFORMACAOBIA (SEQUENCIA, CODGBI, TIPO, TENTENVIO, DHOCORRENCIA) VALUES (5145, 5145, 'D', 0, CURRENT_TIMESTAMP)");
		try {
			assertTrue(ApplicationServer.runScheduledAction(BiaContingencyJob.class.getName(), "J145"));
			assertNull(BiaUtils.getPartnerId());
			assertEquals(0L, ((Number) value("SELECT TENTENVIO FROM CONTINGENCIAINFORMACAOBIA WHERE SEQUENCIA = 5145")).longValue());
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'br.com.meldaria.modelcore.labs.bia.engines.dashboard.aba'",
					"DELETE FROM CONTINGENCIAINFORMACAOBIA WHERE SEQUENCIA = 5145");
		}
	}
}
