/*
 * Runs the Pix certificate-renewal scheduled action for one account and checks the certificate row
 * and the notice queued in TMDFMG.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** The Pix certificate renewal: a certificate due for renewal that the bank does not renew counts one more attempt and its owner is told. */
public class RenovacaoCertificadoPixScheduleActionTest extends JobTestCase {

	@Test
	public void countsAFailedRenewalAndQueuesTheNotice() throws Exception {
		// MERGE keeps the bank and agency rows if they already exist. The certificate, activated
		// 320 days ago, expires in 45 days and entered renewal 15 days ago; it starts at status A
		// with zero attempts.
		sql("MERGE INTO TSIBCO (CODBCO, NOMEBCO) KEY (CODBCO) VALUES (341, 'BANCO 341')",
				"MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('39601', 341)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (39601, 'TITULAR', 'TITULAR 39601')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CODPARC, CODAGE, CODCTABCO, URLPIX, CHAVEPIX)"
						+ " VALUES (39601, 'CONTA PIX', 'S', 1, 341, 39601, '39601', '12345', 'http://localhost:1/pix', 'chave@pix')",
				"INSERT INTO TGFCERT (SEQCERT, CODCTABCOINT, DADOSCERTIFICADO, DTATIVACAO, DTVENCIMENTO, DTINICIORENOVACAO, STATUS, QTDTENTATIVAS, EMAIL)"
						+ " VALUES (39601, 39601, '{\"chavePix\":\"chave@pix\"}', SYSDATE - 320, SYSDATE + 45, SYSDATE - 15, 'A', 0, 'financeiro39601@localhost')");

		ApplicationServer.runScheduledAction(RenovacaoCertificadoPixScheduleAction.class.getName(), "39601");

		// After the failed renewal the status is F, the attempt count goes from 0 to 1, and a
		// notice with the failure subject is queued for the certificate's email.
		assertEquals("F", value("SELECT STATUS FROM TGFCERT WHERE SEQCERT = 39601"));
		assertEquals(1, ((Number) value("SELECT QTDTENTATIVAS FROM TGFCERT WHERE SEQCERT = 39601")).intValue());
		assertEquals("Falha na renovação do certificado Pix", value("SELECT ASSUNTO FROM TMDFMG WHERE EMAIL = 'financeiro39601@localhost'"));
	}
}
