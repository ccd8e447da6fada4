/*
 * Seeds a bank account with a PIX URL at localhost port 1 and a PIX key, a financial row on that
 * account and an open PIX charge with the same key. It then runs the PIX receipt scheduled action
 * once under job id J33 while standard error is captured. The charge must stay at status A, and
 * the captured output must name the bank, the account's PIX URL and its key.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J33: an open PIX charge's receiving key is queried at its account's bank, whose PIX service the stand-in refuses; the charge stays open. */
public class ConsultaRecebimentoPixScheduleActionTest extends JobTestCase {

	@Test
	public void endsAtTheBanksPixService() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, ATIVA, CLASSE, URLPIX, CHAVEPIX) VALUES (3301, 'CONTA PIX', 1, 1, 'S', 'C', 'http://localhost:1/pix', 'CHAVE3301')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODCTABCOINT, RECDESP, VLRDESDOB) VALUES (3301, 1, 3301, 1, 10)",
				"INSERT INTO TGFPIX (SEQPIX, NUFIN, IDTRANSACAO, STATUS, TIPOPIX, CHAVERECEBEDOR, DTTRANSACAO) VALUES (3301, 3301, 'TX3301', 'A', 'A', 'CHAVE3301', SYSDATE)");
		// The real stream is kept so the finally block can put it back; otherwise later tests in
		// the same JVM would keep writing into this buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so every line printed reaches the buffer before it is read.
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			ApplicationServer.runScheduledAction(ConsultaRecebimentoPixScheduleAction.class.getName(), "J33");
			assertEquals("A", value("SELECT STATUS FROM TGFPIX WHERE SEQPIX = 3301"));
		} finally {
			System.setErr(err);
			sql("DELETE FROM TGFPIX WHERE SEQPIX = 3301", "DELETE FROM TGFFIN WHERE NUFIN = 3301", "DELETE FROM TSICTA WHERE CODCTABCOINT = 3301");
		}
		// This is checked after the finally block, so the rows are already deleted and stderr
		// restored even when the text is missing; the failure message shows all captured output.
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains(
				"PIX service of BANCO_DO_BRASIL (http://localhost:1/pix) is not available in this build: listarCobrancasComVencimento (CHAVE3301) refused"));
	}
}
