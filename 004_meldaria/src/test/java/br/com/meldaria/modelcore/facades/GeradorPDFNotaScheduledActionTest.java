package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J10: the PDF queue is purged of the notes queued longer ago than the days the PDFs are kept. */
public class GeradorPDFNotaScheduledActionTest extends JobTestCase {

	@Test
	public void purgesTheQueueEntriesOlderThanTheDaysKept() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgecom.meldaria.faturamento.grandes.volumes.dias.manter.pdf.notas', 0, 'I', 30)",
				"INSERT INTO TGFLKN (NUNOTA, STATUS, LINKNFE, DHINCLUSAO) VALUES (1001, 'I', 'link', SYSDATE - 31)",
				"INSERT INTO TGFLKN (NUNOTA, STATUS, LINKNFE, DHINCLUSAO) VALUES (1002, 'I', 'link', SYSDATE - 29)");
		ApplicationServer.runScheduledAction(GeradorPDFNotaScheduledAction.class.getName(), "J10");
		assertEquals(1002, ((Number) value("SELECT MAX(NUNOTA) FROM TGFLKN WHERE NUNOTA IN (1001, 1002) HAVING COUNT(*) = 1")).intValue());
	}
}
