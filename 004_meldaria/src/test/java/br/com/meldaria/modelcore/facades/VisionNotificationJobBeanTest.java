package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J255: a pending push message of the queue goes to the user's devices; the application profile (licence-bound, read through
 * hidden strings) refuses to load here, so the message stays pending for the next run.
 */
public class VisionNotificationJobBeanTest extends JobTestCase {

	@Test
	public void leavesTheMessagePendingWhenTheApplicationProfileRefuses() throws Exception {
		sql("INSERT INTO TMDCON (CODCON, CODUSU) VALUES (0, NULL)",
				"INSERT INTO TMDFMG (CODFILA, CODCON, CODUSU, TIPOENVIO, ASSUNTO, MENSAGEM, DTENTRADA)"
						+ " VALUES (25501, 0, 0, 'B', 'Pedido liberado', '<b>Pedido 10</b> liberado', SYSDATE)");
		ApplicationServer.runJobBean(VisionNotificationJobBean.class.getName());
		assertNull(value("SELECT STATUS FROM TMDFMG WHERE CODFILA = 25501"));
	}
}
