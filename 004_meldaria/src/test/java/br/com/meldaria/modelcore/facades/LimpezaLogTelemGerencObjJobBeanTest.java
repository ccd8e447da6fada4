/*
 * Sets a 30-day retention, seeds one telemetry row decades in the past and one decades in the
 * future, runs the job and checks that only the past row is gone, cleaning up in any case.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J206: the object manager's telemetry rows older than the configured number of days are purged (after the job's 60 s wait). */
public class LimpezaLogTelemGerencObjJobBeanTest extends JobTestCase {

	@Test
	public void purgesTelemetryOlderThanTheConfiguredDays() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mge.qtdiastelemet', 0, 'I', 30)",
				"INSERT INTO TSITLM (DTEXEC) VALUES (TIMESTAMP '2001-02-06 10:00:00')",
				"INSERT INTO TSITLM (DTEXEC) VALUES (TIMESTAMP '2099-02-06 10:00:00')");
		try {
			assertTrue(ApplicationServer.runJobBean(LimpezaLogTelemGerencObjJobBean.class.getName()));
			assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TSITLM WHERE DTEXEC = TIMESTAMP '2001-02-06 10:00:00'")).longValue());
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSITLM WHERE DTEXEC = TIMESTAMP '2099-02-06 10:00:00'")).longValue());
		} finally {
			// Cleanup sits in finally so the fixed timestamps leave no rows behind when an
			// assertion fails.
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'br.com.meldaria.mge.qtdiastelemet'",
					"DELETE FROM TSITLM WHERE DTEXEC IN (TIMESTAMP '2001-02-06 10:00:00', TIMESTAMP '2099-02-06 10:00:00')");
		}
	}
}
