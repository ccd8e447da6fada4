/*
 * Runs the PDF queue action with parameter J10 in two cases. In one, queue entries older than the
 * configured number of days are purged. In the other, a pending note is processed, its queue entry
 * is marked as an error, and the reason is logged. Parameters are set through MERGE into TSIPAR,
 * and the second test clears the parameter caches before running and again after its cleanup.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J10: the PDF queue is purged of the notes queued longer ago than the days the PDFs are kept; a pending note is printed. */
public class GeradorPDFNotaScheduledActionTest extends JobTestCase {

	@Test
	public void purgesTheQueueEntriesOlderThanTheDaysKept() throws Exception {
		// The queue keeps PDFs for 30 days; entries are 31 and 29 days old.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgecom.meldaria.faturamento.grandes.volumes.dias.manter.pdf.notas', 0, 'I', 30)",
				"INSERT INTO TGFLKN (NUNOTA, STATUS, LINKNFE, DHINCLUSAO) VALUES (1001, 'I', 'link', SYSDATE - 31)",
				"INSERT INTO TGFLKN (NUNOTA, STATUS, LINKNFE, DHINCLUSAO) VALUES (1002, 'I', 'link', SYSDATE - 29)");
		ApplicationServer.runScheduledAction(GeradorPDFNotaScheduledAction.class.getName(), "J10");
		// HAVING COUNT(*) = 1 yields a row only if exactly one entry remains, and MAX then gives
		// 1002 only when 1001 was the one purged.
		assertEquals(1002, ((Number) value("SELECT MAX(NUNOTA) FROM TGFLKN WHERE NUNOTA IN (1001, 1002) HAVING COUNT(*) = 1")).intValue());
	}

	@Test
	public void marksAPendingNoteInErrorWhenItsReportIsNotAuthorised() throws Exception {
		// The operation type links note model 1010 to report 1010, and a TGFRFT row with status F
		// refers to note 1009.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('os.diretorio.modelos', 0, 'T', 'target')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, BASENUMERACAO, TIPONUMERACAO, CODMODNF) VALUES (1010, DATE '2020-01-01', 'V', 'V', 'S', 1010)",
				"INSERT INTO TGFMON (CODMODNF, NURFE) VALUES (1010, 1010)", "INSERT INTO TSIRFE (CODRFE, NURFE) VALUES (1010, 1010)",
				"INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD) VALUES ('VENDA', 1, 'J10', 0)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODEMP, SERIENOTA, CODTIPOPER, DHTIPOPER, STATUSNOTA) VALUES (1010, 'V', 1, 'J10', 1010, DATE '2020-01-01', 'L')",
				"INSERT INTO TGFLKN (NUNOTA, STATUS, DHINCLUSAO) VALUES (1010, 'P', SYSDATE)", "INSERT INTO TGFRFT (NUMLOTE, NUNOTA, STATUS) VALUES (1010, 1009, 'F')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			ApplicationServer.runScheduledAction(GeradorPDFNotaScheduledAction.class.getName(), "J10");
			// The pending entry for note 1010 moves from 'P' to 'E'.
			assertEquals("E", value("SELECT STATUS FROM TGFLKN WHERE NUNOTA = 1010"));
			// The reason is written to TGFLFT under lot 0 and says the note must be authorised.
			assertTrue(((String) value("SELECT MSG FROM TGFLFT WHERE NUMLOTE = 0 AND NUNOTA = 1010")).contains("precisa ser autorizado"));
		} finally {
			sql("DELETE FROM TGFLFT WHERE NUNOTA = 1010", "DELETE FROM TGFRFT WHERE NUMLOTE = 1010", "DELETE FROM TGFLKN WHERE NUNOTA = 1010",
					"DELETE FROM TGFCAB WHERE NUNOTA = 1010", "DELETE FROM TGFNUM WHERE SERIE = 'J10'", "DELETE FROM TSIRFE WHERE NURFE = 1010",
					"DELETE FROM TGFMON WHERE CODMODNF = 1010", "DELETE FROM TGFTOP WHERE CODTIPOPER = 1010", "DELETE FROM TSIPAR WHERE CHAVE = 'os.diretorio.modelos'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
