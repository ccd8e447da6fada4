/*
 * Exercises the company financial settings service through callXml and failXml: lot numbering kept
 * in TGFNUM, copying of Reinf events between companies, the active technical-note query, the H010
 * account combo, the environment address, and the city-coverage and IMAP checks. Fixture rows use
 * company codes in the 54xx range. The IMAP test starts a local GreenMail IMAPS server on a free
 * port and stores the mailbox password encrypted with CryptUtil, so the service has a server it
 * can reach. Refusals are checked through a substring of the message that failXml returns.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.nfe.util.CryptUtil;
import br.com.meldaria.test.JobTestCase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J54: the company financial settings' services, each up to the NFS-e microservice, whose addresses are hidden. */
public class EmpresaFinanceiroSPTest extends JobTestCase {

	@Test
	public void savesTheLotSequenceOnceAndThenMovesIt() throws Exception {
		// The first save creates the company's SeqNumLote row; the second save below updates that
		// same row.
		callXml("EmpresaFinanceiroSP.salvarSequenciaNumeroLote", "<param codEmpresa=\"5401\" nuLote=\"7\"/>");
		assertEquals("7", callXml("EmpresaFinanceiroSP.getSequenciaNumeroLote", "<param codEmpresa=\"5401\"/>").getChild("param").getAttributeValue("numLote"));
		callXml("EmpresaFinanceiroSP.salvarSequenciaNumeroLote", "<param codEmpresa=\"5401\" nuLote=\"12\"/>");
		// A row count of 1 after two saves shows that the second save updates the row instead of
		// adding one.
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGFNUM WHERE ARQUIVO = 'SeqNumLote' AND CODEMP = 5401")).longValue());
		assertEquals("12", callXml("EmpresaFinanceiroSP.getSequenciaNumeroLote", "<param codEmpresa=\"5401\"/>").getChild("param").getAttributeValue("numLote"));
		// Company 5402 has no sequence row, so the numLote attribute is absent and reads as null.
		assertNull(callXml("EmpresaFinanceiroSP.getSequenciaNumeroLote", "<param codEmpresa=\"5402\"/>").getChild("param").getAttributeValue("numLote"));
	}

	@Test
	public void copiesOnlyTheReinfEventsTheDestinationLacksUnlessItIsOverwritten() throws Exception {
		// Source 5411 holds R-1000 and R-2010; destination 5412 holds R-1000 and R-4010.
		sql("INSERT INTO TGFEPS (CODEMP, EVENTO) VALUES (5411, 'R-1000')", "INSERT INTO TGFEPS (CODEMP, EVENTO) VALUES (5411, 'R-2010')",
				"INSERT INTO TGFEPS (CODEMP, EVENTO) VALUES (5412, 'R-1000')", "INSERT INTO TGFEPS (CODEMP, EVENTO) VALUES (5412, 'R-4010')");
		// Without overwrite only R-2010 is added, since R-1000 is already there: 2 + 1 = 3 rows.
		callXml("EmpresaFinanceiroSP.copiarEventosReinf", "<param codEmpOrigem=\"5411\" codEmpDest=\"5412\" sobreporConfig=\"false\"/>");
		assertEquals(3L, ((Number) value("SELECT COUNT(*) FROM TGFEPS WHERE CODEMP = 5412")).longValue());
		// With overwrite the destination's events are replaced by the source's two, so R-4010 is
		// removed.
		callXml("EmpresaFinanceiroSP.copiarEventosReinf", "<param codEmpOrigem=\"5411\" codEmpDest=\"5412\" sobreporConfig=\"true\"/>");
		assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGFEPS WHERE CODEMP = 5412")).longValue());
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGFEPS WHERE CODEMP = 5412 AND EVENTO = 'R-4010'")).longValue());
	}

	@Test
	public void answersTheActiveTechnicalNoteOnlyWhenOneOfTheTwoVersionsIsOn() throws Exception {
		sql("INSERT INTO TGFNFENT (CODEMP, VERSAONT, ATIVONT) VALUES (5421, 1, 'N')", "INSERT INTO TGFNFENT (CODEMP, VERSAONT, ATIVONT) VALUES (5421, 2, 'N')");
		// With both versions off the resposta attribute is absent.
		assertNull(callXml("EmpresaFinanceiroSP.getConfigNtAtiva", "<param codEmpresa=\"5421\"/>").getChild("resposta").getAttributeValue("resposta"));
		sql("UPDATE TGFNFENT SET ATIVONT = 'S' WHERE CODEMP = 5421 AND VERSAONT = 2");
		// With version 2 on the answer is "1", not the VERSAONT value 2.
		assertEquals("1", callXml("EmpresaFinanceiroSP.getConfigNtAtiva", "<param codEmpresa=\"5421\"/>").getChild("resposta").getAttributeValue("resposta"));
	}

	@Test
	public void offersTheProductAccountsThenTheAdditionalOnesThenTheCompanysAnalyticAccounts() throws Exception {
		// TDDCAM registers an additional integer field on TGFPRO; TCBPLA gives company 5431 one
		// analytic account and one non-analytic account.
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, TIPCAMPO, ADICIONAL, CALCULADO) VALUES (1500001, 'TGFPRO', 'AD_CODCTACTB5', 'I', 'S', 'N')",
				"INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, ANALITICA) VALUES (5431, 5431, '1.1.04.01', 'S')",
				"INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, ANALITICA) VALUES (5432, 5431, '1.1.04', 'N')");
		try {
			List<String> contas = new ArrayList<String>();
			for (Object row : callXml("EmpresaFinanceiroSP.resolveCombosH010", "<param CODEMP=\"5431\"/>").getChild("rowsCombo").getChildren("rowCombo")) {
				contas.add(((Element) row).getAttributeValue("contaEFD"));
			}
			assertEquals("[, CONTAPRODUTO1, CONTAPRODUTO2, CONTAPRODUTO3, CONTAPRODUTO4, CONTAPRODUTO5, 1.1.04.01]", contas.toString());
		} finally {
			sql("DELETE FROM TDDCAM WHERE NUCAMPO = 1500001");
		}
	}

	@Test
	public void answersTheScriptAddressOfTheConfiguredEnvironment() throws Exception {
		// INTEIRO 1 selects the environment whose address contains "staging"; the finally block
		// sets it back to NULL.
		sql("UPDATE TSIPAR SET INTEIRO = 1 WHERE CHAVE = 'mge.core.tipo.ambiente.ms.nfse'");
		try {
			assertTrue(callXml("EmpresaFinanceiroSP.obterUrlTpAmbiente", "<param/>").getChildText("resposta").contains("staging"));
		} finally {
			sql("UPDATE TSIPAR SET INTEIRO = NULL WHERE CHAVE = 'mge.core.tipo.ambiente.ms.nfse'");
		}
	}

	@Test
	public void refusesTheCityCoverageOfACityWithoutFiscalCodeAndTheMailboxTestWithoutServerAndAsksTheMicroserviceOtherwise() throws Exception {
		sql("INSERT INTO TSICID (CODCID, NOMECID) VALUES (5441, 'Sem codigo')", "INSERT INTO TSIEMP (CODEMP, CODCID, CGC) VALUES (5441, 5441, '54410000000100')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (5441)");
		// The city has no CODMUNFIS, so the service cannot identify the city hall.
		assertTrue(failXml("EmpresaFinanceiroSP.verificaCidadeAtendida", "<param codEmpresa=\"5441\"/>").contains("Prefeitura não identificada"));
		// Company 5441 has no mail server settings, so the IMAP test is refused as missing
		// information.
		assertTrue(failXml("EmpresaFinanceiroSP.testarImap", "<config codemp=\"5441\"/>").contains("Faltam informações"));
		// with a fiscal code the question goes to the microservice client, which ends at its hidden parameter name
		sql("UPDATE TSICID SET CODMUNFIS = 3509502 WHERE CODCID = 5441");
		assertTrue(failXml("EmpresaFinanceiroSP.verificaCidadeAtendida", "<param codEmpresa=\"5441\"/>").contains("Parâmetro ''"));
	}

	@Test
	public void connectsToTheCompanysMailboxWithItsStoredPassword() throws Exception {
		int porta;
		// Opening and then closing a socket on port 0 yields a free local port for GreenMail to
		// bind.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		GreenMail caixa = new GreenMail(new ServerSetup(porta, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		caixa.start();
		try {
			caixa.setUser("xml@empresa.test", "xml@empresa.test", "segredo");
			// The stored password is encrypted with CryptUtil, and the server, port and user point
			// at the local GreenMail mailbox.
			sql("INSERT INTO TGFEMP (CODEMP, SERVIDORSMTPXML, PORTASMTPXML, USUARIOSMTPXML, SENHASMTPXML, TIPCONEXSMTPXML, IGCERTIFSMTPXML) VALUES (5452, '127.0.0.1', "
					+ porta + ", 'xml@empresa.test', '" + new CryptUtil().encrypt("segredo") + "', 'S', 'true')");
			// Success here means the call returns without failing.
			callXml("EmpresaFinanceiroSP.testarImap", "<config codemp=\"5452\"/>");
			sql("UPDATE TGFEMP SET SENHASMTPXML = '" + new CryptUtil().encrypt("errada") + "' WHERE CODEMP = 5452");
			// Storing a different encrypted password makes the login fail with an authentication
			// message.
			assertTrue(failXml("EmpresaFinanceiroSP.testarImap", "<config codemp=\"5452\"/>").contains("falha na autenticação"));
		} finally {
			// The server is stopped before the company row is deleted, whether or not the
			// assertions passed.
			caixa.stop();
			sql("DELETE FROM TGFEMP WHERE CODEMP = 5452");
		}
	}
}
