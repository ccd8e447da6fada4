/*
 * Drives the PIX-over-TEF receipt service through three calls against the test database: numbering
 * a new identification, recording a terminal receipt against a title, and preparing a reversal.
 * Each test seeds its own rows and reads back either the JSON answer or the stored rows. The
 * recording and reversal tests delete what they seeded in a finally block, child rows before their
 * parents.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J27: a PIX-via-TEF receipt gets the next free identification number; recording it ends at the licence check of the title's save; its
 * reversal is prepared from the terminal's transaction. */
public class RecebimentoPixTEFSPTest extends JobTestCase {

	@Test
	public void givesTheNextIdentificationNotYetTaken() throws Exception {
		// Identification 1 is already taken, so the next free one is 2. The assertions check both
		// the answer and the counter kept in TGFNUM for company 1.
		sql("INSERT INTO TGFPIXTEF (SEQPIXTEF, IDENTIFICACAO) VALUES (2701, 1)");
		JsonObject resposta = call("RecebimentoPixTEFSP.gerarNumeroIdentificacao", "{}");
		assertEquals(true, resposta.get("success").getAsBoolean());
		assertEquals(2, resposta.getAsJsonObject("payload").get("identificacaoTEF").getAsInt());
		assertEquals(2, ((Number) value("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'IDENTIFICACAO' AND CODEMP = 1")).intValue());
	}

	/** Recording a PIX received on the terminal ends at the base-registration and company-licence check of the title's save. */
	@Test
	public void recordingThePixReceivedOnTheTerminalEndsAtTheLicenceCheck() throws Exception {
		// Company 2721 names account 2721 as its PIX TEF account, and title 2721 is a receivable
		// of 50 due today. The JSON below carries a terminal transaction of the same value.
		sql("INSERT INTO TGFEMP (CODEMP, CODCTAPIXTEF) VALUES (2721, 2721)", "INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO) VALUES (2721, 'PIX', 2721, 1)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, VLRDESDOB, DTVENC, CODPARC) VALUES (2721, 2721, 1, 50, SYSDATE, 0)");
		try {
			JsonObject resposta = call("RecebimentoPixTEFSP.registrarRecebimento", "{\"nuFin\":2721,\"tef\":{\"identificacao\":27,\"gateway\":\"1\",\"operacao\":422,"
					+ "\"controle\":\"C1\",\"nsu\":\"2721\",\"hostName\":\"PC1\",\"status\":\"C\",\"valorTransacao\":50,\"dtTransacao\":\"15/12/2026 10:00:00\","
					+ "\"estabelecimento\":\"E1\",\"cupomEstabelecimento\":\"x\",\"cupomCliente\":\"y\"}}");
			// The whole response is the failure message, so an unexpected answer shows in full.
			assertEquals(resposta.toString(), "Erro ao inicializar profile Meldaria", resposta.get("error").getAsString());
		} finally {
			// Deletes any PIX rows the call may have written before deleting the title itself,
			// then the account and the company.
			sql("DELETE FROM TGFPIXTEF WHERE NUFIN = 2721", "DELETE FROM TGFPIX WHERE NUFIN = 2721", "DELETE FROM TGFFIN WHERE NUFIN = 2721",
					"DELETE FROM TSICTA WHERE CODCTABCOINT = 2721", "DELETE FROM TGFEMP WHERE CODEMP = 2721");
		}
	}

	@Test
	public void preparesTheReversalFromTheTerminalsTransaction() throws Exception {
		sql("INSERT INTO TGFPIX (SEQPIX, NUFIN, STATUS, DTTRANSACAO, VLRTRANSACAO) VALUES (2731, 2731, 'C', DATE '2026-12-10', 80)",
				"INSERT INTO TGFPIXTEF (SEQPIXTEF, IDENTIFICACAO, SEQPIX, NUFIN, NSU, CUPOM) VALUES (2731, 31, 2731, 2731, '2731', 'CUPOM')");
		try {
			JsonObject titulo = call("RecebimentoPixTEFSP.prepararEstorno", "{\"financeiros\":[2731]}").getAsJsonObject("payload").getAsJsonArray("financeiros").get(0).getAsJsonObject();
			// IDENTIFICACAO and VLRTRANSACAO are appended as JSON elements, not strings, so they
			// read 31 and 80 only while the service answers them as numbers. The date comes back
			// as day/month/year.
			assertEquals("C 31 80 10/12/2026 2731", titulo.get("STATUS").getAsString() + " " + titulo.get("IDENTIFICACAO") + " " + titulo.get("VLRTRANSACAO") + " "
					+ titulo.get("DTTRANSACAO").getAsString() + " " + titulo.get("NSU").getAsString());
			// Title 2732 has no TGFPIXTEF row, so the call answers an error naming it.
			assertEquals("Financeiro 2732 n\u00e3o possui dados de recebimento PIX TEF!", call("RecebimentoPixTEFSP.prepararEstorno", "{\"financeiros\":[2732]}").get("error").getAsString());
		} finally {
			sql("DELETE FROM TGFPIXTEF WHERE SEQPIXTEF = 2731", "DELETE FROM TGFPIX WHERE SEQPIX = 2731");
		}
	}
}
