/*
 * Tests the scheduled voiding action by queuing TGFINUJ rows with status 'A' and running
 * InutilizacaoDocumentoScheduleAction once through ApplicationServer under the name J64. Each run
 * reads the queue, checks the queued voiding against its company and the voided-number register,
 * and writes the result into STATUSPROC and OCORRENCIA, which the tests read back. Every test
 * turns off the job's debug setting first; the last also sets validation parameters, clears caches
 * and deletes its rows.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J64: a queued voiding of a company that does not send voidings is taken from the queue and discarded, with the reason. */
public class InutilizacaoDocumentoScheduleActionTest extends JobTestCase {

	/**
	 * A company whose ENVINUTNOTAEXC is 'N' makes the job drop its queued voiding.
	 */
	@Test
	public void discardsTheVoidingOfACompanyThatDoesNotSendThem() throws Exception {
		// The voiding is tied to cancelled note 6401 of company 6401, and the company declines to
		// send voidings on deletion.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.debug.job.inutilizacao.documento', 0, 'L', 'N')",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (6401, 'FILIAL 6401', 'FILIAL 6401 LTDA')",
				"INSERT INTO TGFEMP (CODEMP, ENVINUTNOTAEXC) VALUES (6401, 'N')",
				"INSERT INTO TGFCAN (NUNOTA, CODEMP) VALUES (6401, 6401)",
				"INSERT INTO TGFINUJ (NUNOTA, STATUSPROC, NUMNOTA, DTNEG, SERIENOTA, CODMODDOC, CODEMP) VALUES (6401, 'A', 1501, SYSDATE, '1', 55, 6401)");
		ApplicationServer.runScheduledAction(InutilizacaoDocumentoScheduleAction.class.getName(), "J64");
		// 'B' is the status written for a discarded voiding, so the row leaves the 'A' queue.
		assertEquals("B", value("SELECT STATUSPROC FROM TGFINUJ WHERE NUNOTA = 6401"));
		String ocorrencia = (String) value("SELECT OCORRENCIA FROM TGFINUJ WHERE NUNOTA = 6401");
		// The occurrence starts with the discard text and names the company setting that caused
		// it.
		assertTrue(ocorrencia, ocorrencia.startsWith("Inutilização descartada. ") && ocorrencia.contains("Enviar inutilização de numeração na exclusão"));
	}

	/** A number that is already voided (in the voided-number register) is not sent again: the queued voiding is discarded. */
	@Test
	public void discardsANumberThatIsAlreadyVoided() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.debug.job.inutilizacao.documento', 0, 'L', 'N')",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (6402, 'FILIAL 6402', 'FILIAL 6402 LTDA')",
				"INSERT INTO TGFEMP (CODEMP, ENVINUTNOTAEXC) VALUES (6402, 'S')",
				"INSERT INTO TGFCAN (NUNOTA, CODEMP) VALUES (6402, 6402)",
				"INSERT INTO TGFINU (CODEMP, SERIENOTA, NUMNOTA, CODMODDOC, DTMOV) VALUES (6402, '1', 1502, 55, SYSDATE)",
				"INSERT INTO TGFINUJ (NUNOTA, STATUSPROC, JUSTIFICATIVA, NUMNOTA, DTNEG, SERIENOTA, CODMODDOC, CODEMP)"
						+ " VALUES (6402, 'A', 'Numero pulado na exclusao da nota', 1502, SYSDATE, '1', 55, 6402)");
		// Number 1502, series 1, model 55 of company 6402 is already in TGFINU, matching the
		// queued row on every one of those fields.
		ApplicationServer.runScheduledAction(InutilizacaoDocumentoScheduleAction.class.getName(), "J64");
		assertEquals("B", value("SELECT STATUSPROC FROM TGFINUJ WHERE NUNOTA = 6402"));
		String ocorrencia = (String) value("SELECT OCORRENCIA FROM TGFINUJ WHERE NUNOTA = 6402");
		// The discard is again status 'B', this time with the already-voided reason.
		assertTrue(ocorrencia, ocorrencia.contains("Já existe um documento inutilizado"));
	}

	/** A voiding for a company registered as a person goes through the voided-number register and is refused before the tax authority is called. */
	@Test
	public void refusesTheVoidingOfACompanyThatIsAPerson() throws Exception {
		// The company's CGC has eleven digits, and its state row gives IBGE code 35 through its
		// city, so the voiding gets past the register checks to the refusal asserted below.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.debug.job.inutilizacao.documento', 0, 'L', 'N')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.comercial.nfe.validacao.basica', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('top.nfe.pendente.retorno', 0, 'I', 0)",
				"INSERT INTO TSIUFS (CODUF, UF, CODIBGE) VALUES (6403, 'SP', 35)", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (6403, 'CIDADE 6403', 6403)",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, CODCID) VALUES (6403, 'FILIAL 6403', 'FILIAL 6403 LTDA', '12345678909', 6403)",
				"INSERT INTO TGFEMP (CODEMP, ENVINUTNOTAEXC, NFE) VALUES (6403, 'S', '2')",
				"INSERT INTO TGFCAN (NUNOTA, CODEMP) VALUES (6403, 6403)",
				"INSERT INTO TGFINUJ (NUNOTA, STATUSPROC, JUSTIFICATIVA, NUMNOTA, DTNEG, SERIENOTA, CODMODDOC, CODEMP)"
						+ " VALUES (6403, 'A', 'Numero pulado na exclusao da nota', 1503, SYSDATE, '1', 55, 6403)");
		// The two validation parameters are new rows, so the caches are cleared for the job to
		// read them.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			ApplicationServer.runScheduledAction(InutilizacaoDocumentoScheduleAction.class.getName(), "J64");
			// Status and occurrence are joined into one string so that a failed assertion shows
			// both.
			String ocorrencia = (String) value("SELECT STATUSPROC || ':' || OCORRENCIA FROM TGFINUJ WHERE NUNOTA = 6403");
			assertTrue(ocorrencia, ocorrencia.contains("Pessoa F"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE IN ('mge.comercial.nfe.validacao.basica', 'top.nfe.pendente.retorno')", "DELETE FROM TGFINUJ WHERE NUNOTA = 6403",
					"DELETE FROM TGFCAN WHERE NUNOTA = 6403", "DELETE FROM TGFEMP WHERE CODEMP = 6403", "DELETE FROM TSIEMP WHERE CODEMP = 6403",
					"DELETE FROM TSICID WHERE CODCID = 6403", "DELETE FROM TSIUFS WHERE CODUF = 6403");
			// Caches are cleared after the settings are deleted so later tests read the defaults
			// again.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
