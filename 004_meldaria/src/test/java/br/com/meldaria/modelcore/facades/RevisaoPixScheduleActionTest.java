package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J43: a queued PIX cancellation marks the charge's transaction cancelled and detaches it from the title; when the
 * account's PIX provider cannot be reached, the queue entry counts one more attempt.
 */
public class RevisaoPixScheduleActionTest extends JobTestCase {

	@Test
	public void cancelsTheQueuedChargeAndCountsTheFailedProviderCall() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO) VALUES (4301, 'PIX', 'S', 1, 1)",
				"INSERT INTO TGFPIX (SEQPIX, NUFIN, IDTRANSACAO, STATUS) VALUES (4301, 4301, 'TX4301', 'A')",
				"INSERT INTO TGFFPX (CODFPX, NUFIN, CODCTABCOINT, DHEVENTO, IDTRANSACAO, STATUS, QTDTENTATIVAS) VALUES (4301, 4301, 4301, SYSDATE, 'TX4301', 'C', 0)");
		ApplicationServer.runScheduledAction(RevisaoPixScheduleAction.class.getName(), "J43");
		assertEquals("X", value("SELECT STATUS FROM TGFPIX WHERE SEQPIX = 4301"));
		assertNull(value("SELECT NUFIN FROM TGFPIX WHERE SEQPIX = 4301"));
		assertEquals(1, ((Number) value("SELECT QTDTENTATIVAS FROM TGFFPX WHERE CODFPX = 4301")).intValue());
	}
}
