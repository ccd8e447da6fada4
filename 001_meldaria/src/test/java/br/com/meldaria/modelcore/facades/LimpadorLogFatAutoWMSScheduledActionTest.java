package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J86: the WMS automatic invoicing log is purged of rows older than the days set in the parameter. */
public class LimpadorLogFatAutoWMSScheduledActionTest extends JobTestCase {

	@Test
	public void purgesOnlyTheRowsOlderThanTheDaysToKeep() throws Exception {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('wms.qtd.dias.log.fat.auto', 0, 'I', 10)",
				"INSERT INTO TGWLOGFATAUTO (NULOG, DHALTER) VALUES (8601, SYSDATE - 11)", "INSERT INTO TGWLOGFATAUTO (NULOG, DHALTER) VALUES (8602, SYSDATE - 9)");
		ApplicationServer.runScheduledAction(LimpadorLogFatAutoWMSScheduledAction.class.getName(), "J86");
		assertEquals(8602, ((Number) value("SELECT MAX(NULOG) FROM TGWLOGFATAUTO HAVING COUNT(*) = 1")).intValue());
	}
}
