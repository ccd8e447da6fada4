/*
 * Enables running the cost calculation by job and queues TGFCCA entry 8721 of type 'Z' with params
 * 'codemp=abc'. It runs scheduled action J87 once, then checks that the entry is still queued and
 * that its LOG names CustoAssincronoCalculator.call.
 */
package br.com.meldaria.modelcore.comercial.regras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J87: a queued cost calculation that fails stays in the queue with its error written as its log. */
public class PrecoCustoJobBeanFalhaTest extends JobTestCase {

	@Test
	public void keepsTheFailedCalculationInTheQueueWithItsErrorLog() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.calculo.custo.execucao.por.job', 0, 'L', 'S')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.quantidade.registros.tgfcca.executados.por.job.calculo.custo', 0, 'I', 5)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mgecom.calculo.custo.assincrono', 0, 'I', 1)",
				"INSERT INTO TGFCCA (NUNOTA, UUID, TIPO, DHINCLUSAO, PARAMS) VALUES (8721, 'J87-Z', 'Z', SYSDATE, 'codemp=abc')");
		try {
			ApplicationServer.runScheduledAction(PrecoCustoJobBean.class.getName(), "J87");
			// LOG is turned into text with UTF8TOSTRING before it is searched.
			String log = (String) value("SELECT UTF8TOSTRING(LOG) FROM TGFCCA WHERE NUNOTA = 8721");
			assertTrue(log, log.contains("CustoAssincronoCalculator.call"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFCCA WHERE NUNOTA = 8721")).intValue());
		} finally {
			// The three parameters are deleted, not restored, so any values they held before the
			// test are not put back.
			sql("DELETE FROM TGFCCA WHERE NUNOTA = 8721", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('com.calculo.custo.execucao.por.job',"
					+ " 'com.quantidade.registros.tgfcca.executados.por.job.calculo.custo', 'br.com.meldaria.mgecom.calculo.custo.assincrono')");
		}
	}
}
