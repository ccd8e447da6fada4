/*
 * Tests that drive the scheduled invoicing action over one queued batch. Each test seeds a
 * partner, operation types, a sale type, a note with one item and a queue row in TGFRFT, all under
 * its own keys. It then runs the action with the batch number and reads the outcome back through
 * the value helper: the queue row's status, and either the new note or the batch log message.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J9: the queued notes of a batch are invoiced, each confirmed order into a note of its TOP's destination TOP, linked
 * to the order; a note not yet confirmed waits for correction (status C) with the reason in the batch log.
 */
public class FaturamentoScheduledActionTest extends JobTestCase {

	/**
	 * A confirmed, pending order whose TOP 90911 names 90912 as its destination TOP is expected to
	 * become a new note of TOP 90912 holding the same quantity.
	 */
	@Test
	public void invoicesAQueuedConfirmedOrderIntoANoteOfTheDestinationTop() throws Exception {
		// TOP 90911 is an order ('P') pointing to the sale TOP 90912 ('V'). The order is confirmed
		// (STATUSNOTA 'L') and pending, with one item of 3 × 10 = 30, and it is queued in batch
		// 90911 with status 'P' and no attempts yet.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, ENVIPEDEMAILTOP) VALUES (90911, 'CLIENTE 90911', 'F', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, RATAUTPROD, CODTIPOPERDESTINO) VALUES (90911, DATE '2020-01-01', 'P', 'N', 90912)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, RATAUTPROD) VALUES (90912, DATE '2020-01-01', 'V', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (90911, DATE '2020-01-01')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, TIPMOV, DTNEG, VLRNOTA, STATUSNOTA, PENDENTE)"
						+ " VALUES (90911, 90911, 1, 90911, 90911, DATE '2020-01-01', 90911, DATE '2020-01-01', 'P', CURRENT_DATE, 30, 'L', 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, USOPROD, PENDENTE) VALUES (90911, 1, 0, 3, 10, 30, 'R', 'S')",
				"INSERT INTO TGFRFT (NUMLOTE, NUNOTA, STATUS, DHINCLUSAO, QTDTENTFAT) VALUES (90911, 90911, 'P', SYSDATE, 0)");
		// the new note takes its number from TGFNUM: numbered here after this test's keys, restored afterwards
		Object ultimo = value("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TGFCAB' AND CODEMP = 1 AND SERIE = ' '");
		sql("MERGE INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD) KEY (ARQUIVO, CODEMP, SERIE) VALUES ('TGFCAB', 1, ' ', 90919)");
		// The restore sits in finally so TGFNUM is put back even when the action throws.
		try {
			// The second argument is the batch number, as text.
			ApplicationServer.runScheduledAction(FaturamentoScheduledAction.class.getName(), "90911");
		} finally {
			// With no row before the test, the row the MERGE made is deleted; otherwise the old
			// ULTCOD is written back.
			sql(ultimo == null ? "DELETE FROM TGFNUM WHERE ARQUIVO = 'TGFCAB' AND CODEMP = 1 AND SERIE = ' '"
					: "UPDATE TGFNUM SET ULTCOD = " + ultimo + " WHERE ARQUIVO = 'TGFCAB' AND CODEMP = 1 AND SERIE = ' '");
		}
		// The queue row is expected to reach status 'F' once the order is invoiced.
		assertEquals("F", value("SELECT STATUS FROM TGFRFT WHERE NUMLOTE = 90911 AND NUNOTA = 90911"));
		// TGFVAR links the new note back to the order through NUNOTAORIG, which is how the test
		// finds the invoiced note.
		Object nota = value("SELECT NUNOTA FROM TGFVAR WHERE NUNOTAORIG = 90911");
		assertEquals(90920, ((Number) nota).intValue());
		// The new note is expected to carry the destination TOP 90912 rather than the order's
		// 90911.
		assertEquals(90912, ((Number) value("SELECT CODTIPOPER FROM TGFCAB WHERE NUNOTA = ?", nota)).intValue());
		assertEquals(3, ((Number) value("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = ?", nota)).intValue());
	}

	/**
	 * The order here has status 'A' instead of 'L', so it is not confirmed, and its TOP names no
	 * destination.
	 */
	@Test
	public void leavesAQueuedNoteThatIsNotConfirmedWaitingForCorrection() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, ENVIPEDEMAILTOP) VALUES (90901, 'CLIENTE 90901', 'F', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, RATAUTPROD) VALUES (90901, DATE '2020-01-01', 'P', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (90901, DATE '2020-01-01')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, TIPMOV, DTNEG, VLRNOTA, STATUSNOTA)"
						+ " VALUES (90901, 90901, 1, 90901, 90901, DATE '2020-01-01', 90901, DATE '2020-01-01', 'P', CURRENT_DATE, 30, 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, USOPROD) VALUES (90901, 1, 0, 3, 10, 30, 'R')",
				"INSERT INTO TGFRFT (NUMLOTE, NUNOTA, STATUS, DHINCLUSAO, QTDTENTFAT) VALUES (90901, 90901, 'P', SYSDATE, 0)");
		ApplicationServer.runScheduledAction(FaturamentoScheduledAction.class.getName(), "90901");
		// 'C' marks the queue row as waiting for correction rather than invoiced.
		assertEquals("C", value("SELECT STATUS FROM TGFRFT WHERE NUMLOTE = 90901 AND NUNOTA = 90901"));
		// The reason is read from the batch log TGFLFT under the same batch and note keys.
		assertTrue(((String) value("SELECT MSG FROM TGFLFT WHERE NUMLOTE = 90901 AND NUNOTA = 90901")).contains("não está confirmado"));
	}
}
