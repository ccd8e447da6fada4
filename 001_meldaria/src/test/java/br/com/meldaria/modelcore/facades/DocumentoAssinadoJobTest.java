/*
 * Runs the signed-document scheduled action once over a pending TSIDAS row while capturing both
 * console streams. The action must write nothing that names its class and must leave the row's
 * STATUS at 'S'.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J257: without the licensed optional 30738 (the licence stand-in refuses) a pending signature transaction is not polled. */
public class DocumentoAssinadoJobTest extends JobTestCase {

	@Test
	public void endsAtTheLicensedOptional() throws Exception {
		// STATUS 'S' marks the row as the pending transaction the job would otherwise poll.
		sql("INSERT INTO TSIDAS (NUDOC, STATUS, TRANSACTIONID, IDSOLICITANTE) VALUES (25701, 'S', 25701, '12345678000195')");
		PrintStream saida = System.out;
		PrintStream erros = System.err;
		ByteArrayOutputStream registro = new ByteArrayOutputStream();
		// Autoflush is on, so every line printed reaches the buffer before the buffer is read.
		PrintStream captura = new PrintStream(registro, true, "UTF-8");
		System.setOut(captura);
		System.setErr(captura);
		try {
			ApplicationServer.runScheduledAction(DocumentoAssinadoJob.class.getName(), "J257");
			// The streams are restored before asserting so a failure message reaches the real
			// console; the finally block repeats this in case the action throws.
			System.setOut(saida);
			System.setErr(erros);
			String log = registro.toString("UTF-8");
			assertFalse(log, log.contains("DocumentoAssinadoJob"));
			assertEquals("S", value("SELECT STATUS FROM TSIDAS WHERE NUDOC = 25701"));
		} finally {
			System.setOut(saida);
			System.setErr(erros);
			sql("DELETE FROM TSIDAS WHERE NUDOC = 25701");
		}
	}
}
