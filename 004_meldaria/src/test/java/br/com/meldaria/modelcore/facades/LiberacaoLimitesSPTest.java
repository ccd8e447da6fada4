/*
 * Exercises the limit release service through callXml and failXml against TSILIB requests and the
 * tables each event touches. Most tests insert their own users, limits, notes and titles under
 * codes near the test's number and remove them in finally. Tests that merge TSIPAR parameters
 * clear the parameter caches before the calls and after cleanup, and the signed-in test sets and
 * clears a system property naming the user. Checks read tables back through value, often joining
 * several columns into one string.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.jdom.Element;

import org.junit.Test;

/** J5: a limit release request is released by the approver with the value he grants, within his limit for the event, seeing the budget of the note's goal; a report's release marks the report and an accounting lock's release approves its request. Including a
 * partner's discounts in a title, offered only with an approver for them, goes up to the save of the title, which ends at the licence check. */
public class LiberacaoLimitesSPTest extends JobTestCase {

	@Test
	public void releasesARequestWithTheValueGranted() throws Exception {
		// User 501 may release event 10 up to 500; the request asks for 1500 against a limit of
		// 1000.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (501, 'LIBERADOR', 0)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (501, 0, 10, 'V', 500)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) "
				+ "VALUES (501, 'TGFCAB', 10, 1, 0, 0, 1500, 1000, 0, SYSDATE)");
		try {
			// Granting 1200, below the 1500 asked, stores it as VLRLIBERADO, sets REPROVADO to N
			// and records approver 501 with DHLIB.
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"501\" liberar=\"S\" obsLib=\"ok\" vlrLib=\"1200\">"
					+ "<item nuChave=\"501\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>");
			assertEquals("N", value("SELECT REPROVADO FROM TSILIB WHERE NUCHAVE = 501"));
			assertEquals(0, new BigDecimal(1200).compareTo((BigDecimal) value("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = 501")));
			assertEquals(501, ((Number) value("SELECT CODUSULIB FROM TSILIB WHERE NUCHAVE = 501 AND DHLIB IS NOT NULL")).intValue());

			// a report's limit (event 45) released marks the report released and approved
			sql("INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (501, 0, 45, 'V', 500)", "INSERT INTO TGACLL (NUCLL, STATUS, CODCLT) VALUES (503, 'A', 503)",
					"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) "
					+ "VALUES (503, 'TGFCAB', 45, 1, 0, 503, 100, 50, 0, SYSDATE)");
			// No liberar attribute is sent here; the event 45 request carries NUCLL 503, the
			// report whose STATUS and APROVADO become L and S.
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"501\" obsLib=\"ok\" vlrLib=\"100\">"
					+ "<item nuChave=\"503\" tabela=\"TGFCAB\" evento=\"45\" sequencia=\"1\" seqCascata=\"0\" nucll=\"503\"/></params>");
			assertEquals("LS", value("SELECT STATUS || APROVADO FROM TGACLL WHERE NUCLL = 503"));

			// an accounting lock's release request (event 79) released is approved
			sql("INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (501, 0, 79, 'V', 500)",
					"INSERT INTO LIBERACAOBLOQUEIOCONTABIL (NULIBERACAO) VALUES (504)",
					"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) "
					+ "VALUES (504, 'BLOQCTB', 79, 1, 0, 0, 100, 50, 0, SYSDATE)");
			// Table BLOQCTB links this request to LIBERACAOBLOQUEIOCONTABIL row 504, whose
			// STATUSLIB becomes A.
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"501\" liberar=\"S\" obsLib=\"ok\" vlrLib=\"100\">"
					+ "<item nuChave=\"504\" tabela=\"BLOQCTB\" evento=\"79\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>");
			assertEquals("A", value("SELECT STATUSLIB FROM LIBERACAOBLOQUEIOCONTABIL WHERE NULIBERACAO = 504"));
		} finally {
			// Releases go first, then the rows they pointed to, then the limits and the user.
			sql("DELETE FROM TSILIB WHERE NUCHAVE IN (501, 503, 504)", "DELETE FROM TGACLL WHERE NUCLL = 503", "DELETE FROM LIBERACAOBLOQUEIOCONTABIL WHERE NULIBERACAO = 504", "DELETE FROM TSILIM WHERE CODUSU = 501", "DELETE FROM TSIUSU WHERE CODUSU = 501");
		}
	}

	@Test
	public void refusesUserZeroAsApprover() throws Exception {
		// Key 502 has no TSILIB row in this test, and the answer is still the user-zero message.
		assertEquals("O usuário ZERO não pode liberar ou negar limites.", failXml("LiberacaoLimitesSP.liberarNegarLimites",
				"<params usuario=\"0\" liberar=\"S\"><item nuChave=\"502\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>"));
	}

	@Test
	public void includingThePartnersDiscountsEndsAtTheLicenceCheck() throws Exception {
		// Titles 50101 and 50102 belong to partner 50101, who has a 5% discount and a fixed 300
		// discount in force over the year; title 50102 already has 100 of the second contracted.
		sql("INSERT INTO TGFFIN (NUFIN, CODPARC, DTNEG, VLRDESDOB, RECDESP) VALUES (50101, 50101, DATE '2024-01-10', 1000, 1)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, DTNEG, VLRDESDOB, RECDESP) VALUES (50102, 50101, DATE '2024-01-11', 1000, 1)",
				"INSERT INTO TGFDFI (CODDESC, DESCRDESC) VALUES (50101, 'PONTUALIDADE')", "INSERT INTO TGFDFI (CODDESC, DESCRDESC) VALUES (50102, 'CONTRATO')",
				"INSERT INTO TGFDFP (CODPARC, CODDESC, DTINICIO, DTFIM, PERCDESC) VALUES (50101, 50101, DATE '2024-01-01', DATE '2024-12-31', 5)",
				"INSERT INTO TGFDFP (CODPARC, CODDESC, DTINICIO, DTFIM, PERCDESC, VLRDESC) VALUES (50101, 50102, DATE '2024-01-01', DATE '2024-12-31', 0, 300)",
				"INSERT INTO TGFDFA (NUFIN, CODDESC, VLRDESCCONTRATADO) VALUES (50102, 50102, 100)");
		try {
			// the title's discounts are offered only with an approver for event 32
			assertEquals("T\u00edtulo n\u00e3o possui liberador cadastrado.", failXml("LiberacaoLimitesSP.validarDescontosFincanceiros", "<params nuChave=\"50101\"/>"));
			// A row for event 32 of user 0, with no limit value, is enough for the check to pass.
			sql("INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO) VALUES (0, 0, 32)");
			Element titulo = callXml("LiberacaoLimitesSP.validarDescontosFincanceiros", "<params nuChave=\"50101\"/>");
			// Partner code and negotiation date come back, the date formatted day/month/year.
			assertEquals("50101 10/01/2024", titulo.getAttributeValue("codParc") + " " + titulo.getAttributeValue("dtNeg"));
			// The save fails; the check uses contains, so only the licence-profile part of the
			// error text matters.
			String erro = failXml("LiberacaoLimitesSP.incluirDescontos", "<params nuFin=\"50101\" vlrDesdob=\"1000\"/>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFDFA WHERE NUFIN IN (50101, 50102)", "DELETE FROM TGFDFP WHERE CODPARC = 50101", "DELETE FROM TGFDFI WHERE CODDESC IN (50101, 50102)",
					"DELETE FROM TGFFIN WHERE NUFIN IN (50101, 50102)", "DELETE FROM TSILIM WHERE CODUSU = 0 AND EVENTO = 32");
		}
	}

	@Test
	public void analysesANotesProfitabilityTermsAndDiscounts() throws Exception {
		// Note 50201 sells 10 units at 100 (revenue 1000) of a product costing 40, paid in two
		// titles of 500, with a 50 discount on the note and a 4% partner discount.
		sql("INSERT INTO TGFEMP (CODEMP) VALUES (50201)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (50201, 'CLIENTE')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (50201, 'PARAFUSO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GOLDEV, BONIFICACAO, TEMPIS, TEMCOFINS) VALUES (50201, TIMESTAMP '2024-01-01 00:00:00', 'V', 1, 'N', 'S', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, VLRNOTA, VLRICMS, VLRDESCTOT, VLRDESTAQUE, VLRJURO, VLRFRETE, TIPMOV, STATUSNOTA)"
						+ " VALUES (50201, 50201, 50201, 50201, TIMESTAMP '2024-01-01 00:00:00', DATE '2024-01-10', 1000, 0, 0, 0, 0, 0, 'V', 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRREPRED, VLRIPI, VLRSUBST, VLRICMS, USOPROD) VALUES (50201, 1, 50201, 10, 100, 1000, 0, 0, 0, 0, 0, 'R')",
				"INSERT INTO TGFCGM (CODEMP, DTREF, PERCPIS, PERCCOFINS, PERCCUSVAR, PERCCFOUTROS) VALUES (50201, DATE '2024-01-01', 1, 3, 2, 5)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, DTATUAL, CUSGER) VALUES (50201, 50201, DATE '2024-01-01', 40)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP) VALUES (50201, 50201, 50201, DATE '2024-01-10', DATE '2024-02-09', 500, 1)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP) VALUES (50202, 50201, 50201, DATE '2024-01-10', DATE '2024-03-10', 500, 1)",
				"INSERT INTO TGFDFI (CODDESC, DESCRDESC) VALUES (50201, 'PONTUALIDADE')", "INSERT INTO TGFDFN (NUDFN, CODDESC, NUNOTA, NUFIN, VLRDESC) VALUES (50201, 50201, 50201, 50201, 50)",
				"INSERT INTO TGFDFP (CODPARC, CODDESC, DTINICIO, DTFIM, PERCDESC) VALUES (50201, 50201, DATE '2024-01-01', DATE '2024-12-31', 4)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.gol.tem.comissao', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.gol.faturamento.personalizado', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.tipo.custo', 0, 'I', 1)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('com.custo.fixo', 0, 'F', 10)");
		// The merged parameters are read by the service, so cached values are dropped first.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Profit 1000 - 400 - 60 - 150 = 390; contribution margin 1000 - 400 - 60 = 540.
			Element rentabilidade = callXml("LiberacaoLimitesSP.getDadosRentabilidade", "<params nuNota=\"50201\"/>");
			// revenue 1000, goods' cost 10 x 40, variable 6% (PIS, COFINS and variable cost), fixed 10% + 5%
			assertEquals("400.00 60.00 150.00 390.00 540.00", rentabilidade.getAttributeValue("somaCustoMercadoriaVendida") + " " + rentabilidade.getAttributeValue("somaGastoVariavel")
					+ " " + rentabilidade.getAttributeValue("somaGastoFixo") + " " + rentabilidade.getAttributeValue("somaLucro") + " " + rentabilidade.getAttributeValue("margemContrib"));
			// The two 500 titles fall due 30 and 60 days after negotiation, so the average term is
			// (30 + 60) / 2 = 45.
			assertEquals("45.00", callXml("LiberacaoLimitesSP.getInformacoesNota", "<params nuNota=\"50201\"/>").getChild("informacoes").getAttributeValue("prazoMedio"));
			// percNum 5 matches the note's 50 discount over vlr 1000; percFinan 4 is the partner's
			// discount in force on the reference date.
			Element desconto = callXml("LiberacaoLimitesSP.getTotaisFinanNotas", "<params nuNota=\"50201\" vlr=\"1000\" codParc=\"50201\" dtRef=\"15/01/2024\"/>")
					.getChild("descontos").getChild("desconto");
			assertEquals("5.0000 4.0000", desconto.getAttributeValue("percNum") + " " + desconto.getAttributeValue("percFinan"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('com.gol.tem.comissao', 'com.gol.faturamento.personalizado', 'com.tipo.custo', 'com.custo.fixo')",
					"DELETE FROM TGFDFP WHERE CODPARC = 50201", "DELETE FROM TGFDFN WHERE NUDFN = 50201", "DELETE FROM TGFDFI WHERE CODDESC = 50201",
					"DELETE FROM TGFFIN WHERE NUFIN IN (50201, 50202)", "DELETE FROM TGFCUS WHERE CODPROD = 50201", "DELETE FROM TGFCGM WHERE CODEMP = 50201", "DELETE FROM TGFEMP WHERE CODEMP = 50201",
					"DELETE FROM TGFITE WHERE NUNOTA = 50201", "DELETE FROM TGFCAB WHERE NUNOTA = 50201", "DELETE FROM TGFTOP WHERE CODTIPOPER = 50201",
					"DELETE FROM TGFPRO WHERE CODPROD = 50201", "DELETE FROM TGFPAR WHERE CODPARC = 50201");
			// Clears the caches again so the deleted parameters are not served to later tests.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void showsTheBudgetOfTheNotesGoalForTheFieldsTheGoalUses() throws Exception {
		// Note of company 1, nature 50251 and an operation type linked to the goal as an expense;
		// the note's month has two budget rows, 1000 without a partner and 300 with partner 50251.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DTNEG, CODNAT, TIPMOV, STATUSNOTA) VALUES (50251, 1, 50251, 50251, DATE '2024-03-05', 50251, 'C', 'A')",
				"INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA, NATUREZA, VALORBRUTO, TIPODATA) VALUES (50251, 'DESPESAS', 1, 1, 1, 'N', 'N')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, RECDESP) VALUES (50251, 50251, -1)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODNAT, PREVDESP) VALUES (50251, DATE '2024-03-01', 1, 50251, 1000)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODNAT, CODPARC, PREVDESP) VALUES (50251, DATE '2024-03-01', 1, 50251, 50251, 300)");
		try {
			// the partner is not a field of the goal, so only the budget without a partner counts
			assertEquals("1000", callXml("LiberacaoLimitesSP.getResultadoOrcamento", "<params nuNota=\"50251\"/>").getChild("resultado").getChild("periodo").getAttributeValue("orcado"));
		} finally {
			sql("DELETE FROM TGMMET WHERE CODMETA = 50251", "DELETE FROM TGMTME WHERE CODMETA = 50251", "DELETE FROM TGMCFG WHERE CODMETA = 50251", "DELETE FROM TGFCAB WHERE NUNOTA = 50251");
		}
	}

	@Test
	public void listsTheDivergencesOfAnImportedXmlFromTheNote() throws Exception {
		// CONFIG holds the system's and the XML's register and tax values per product; only the
		// origin (0 vs 1) and the ICMS value (18 vs 12) differ.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (50301, 'ARRUELA')", "INSERT INTO TGFIXN (NUARQUIVO, NUNOTA, CONFIG) VALUES (50301, 50301, '<config><cadastroProdutos>"
				+ "<produtoSistema><produto CODPROD=\"50301\" NCM=\"11112222\" ORIGPROD=\"0\"/></produtoSistema><produtoXML><produto CODPROD=\"50301\" NCM=\"11112222\" ORIGPROD=\"1\"/></produtoXML>"
				+ "</cadastroProdutos><impostos><impostoNota><imposto CODPROD=\"50301\" BASEICMS=\"100\" VLRICMS=\"18\"/></impostoNota>"
				+ "<impostoXML><imposto CODPROD=\"50301\" BASEICMS=\"100\" VLRICMS=\"12\"/></impostoXML></impostos></config>')");
		try {
			// The first listed product divergence is the origin, with the system's and the file's
			// values.
			Element produto = callXml("LiberacaoLimitesSP.getInformacoesProdutos", "<params NUNOTA=\"50301\" EVENTO=\"75\"/>").getChild("resultado").getChild("produto");
			assertEquals("Origem 0 1", produto.getAttributeValue("DIVERGENCIA") + " " + produto.getAttributeValue("VALORSISTEMA") + " " + produto.getAttributeValue("VALORARQUIVO"));
			Element imposto = callXml("LiberacaoLimitesSP.getInformacoesImpostos", "<params NUNOTA=\"50301\"/>").getChild("resultado").getChild("imposto");
			assertEquals("ICMS 18 12", imposto.getAttributeValue("DIVERGENCIA") + " " + imposto.getAttributeValue("VLRSISTEMA") + " " + imposto.getAttributeValue("VLRARQUIVO"));
		} finally {
			sql("DELETE FROM TGFIXN WHERE NUARQUIVO = 50301", "DELETE FROM TGFPRO WHERE CODPROD = 50301");
		}
	}

	@Test
	public void theSignedInApproverReleasesTheRequestsHeSends() throws Exception {
		// User LIBERA may release event 10 up to 5000; request 50401 on note 50401 asks for 1500
		// against a limit of 1000.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, INTERNO) VALUES (50401, 'LIBERA', 0, '107a039b385d53a14b20ee0266dc0741')",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (50401, 0, 10, 'V', 5000)", "INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (50401, 1, 'P', 'A')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) VALUES (50401, 'TGFCAB', 10, 1, 0, 0, 1500, 1000, 0, SYSDATE)");
		// The system property names LIBERA as the signed-in user for the calls below; finally
		// clears it so later tests do not run as him.
		System.setProperty("meldaria.user", "LIBERA");
		try {
			// The name is sent in lower case and still resolves to code 50401.
			assertEquals("50401", callXml("LiberacaoLimitesSP.validarSenhaUsuario", "<params nomeUsu=\"libera\" senhaUsu=\"senha\"/>").getAttributeValue("codUsu"));
			// Parameters and item are sibling elements; VLRLIB 1400 becomes VLRLIBERADO, and the
			// encoded OBSLIB is replaced by editarObservacao next.
			callXml("LiberacaoLimitesSP.liberarSolicitacoes", "<params><LIBERAR>S</LIBERAR><CONFIRMAR>false</CONFIRMAR><OBSLIB>cG9kZQ==</OBSLIB></params><item><NUCHAVE>50401</NUCHAVE>"
					+ "<TABELA>TGFCAB</TABELA><EVENTO>10</EVENTO><SEQUENCIA>1</SEQUENCIA><SEQCASCATA>0</SEQCASCATA><NUCLL>0</NUCLL><VLRLIB>1400</VLRLIB></item>");
			callXml("LiberacaoLimitesSP.editarObservacao", "<param obslib=\"revisto\"><item nuChave=\"50401\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\"/></param>");
			// Approver, granted value and observation are checked as one string, and only on a
			// released row.
			assertEquals("50401 1400 revisto", value("SELECT CODUSULIB || ' ' || CAST(VLRLIBERADO AS INT) || ' ' || OBSLIB FROM TSILIB WHERE NUCHAVE = 50401 AND DHLIB IS NOT NULL"));
		} finally {
			System.clearProperty("meldaria.user");
			sql("DELETE FROM TSILIB WHERE NUCHAVE = 50401", "DELETE FROM TGFCAB WHERE NUNOTA = 50401", "DELETE FROM TSILIM WHERE CODUSU = 50401", "DELETE FROM TSIUSU WHERE CODUSU = 50401");
		}
	}

	@Test
	public void deniesTogglesAndTellsWhetherTheNoteStillWaitsForAReleaseOrCanBeConfirmed() throws Exception {
		// A shared prefix for the three request inserts below.
		String lib = "INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) VALUES ";
		// User 505 may release events 10 and 16 up to 500; note 505 has two event 10 requests
		// (sequences 1 and 2), and request 506 is event 16 on a title.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (505, 'LIBERADOR2', 0)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (505, 0, 10, 'V', 500)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (505, 0, 16, 'V', 500)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, DTNEG) VALUES (505, 1, 0, 'P', 'A', DATE '2026-03-02')",
				lib + "(505, 'TGFCAB', 10, 1, 0, 0, 1500, 1000, 0, SYSDATE)", lib + "(505, 'TGFCAB', 10, 2, 0, 0, 1500, 1000, 0, SYSDATE)",
				lib + "(506, 'TGFFIN', 16, 1, 0, 0, 100, 50, 0, SYSDATE)");
		String item = "<item nuChave=\"505\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"";
		String fim = "\" seqCascata=\"0\" nucll=\"0\"/></params>";
		try {
			// Denying sequence 1 sets REPROVADO to S; sequence 2 still waits, so the note reports
			// a pending release.
			Element negado = callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\" liberar=\"N\" nuNota=\"505\">" + item + "1" + fim);
			assertEquals("S", negado.getAttributeValue("possuiLibPendente"));
			assertEquals("S", value("SELECT REPROVADO FROM TSILIB WHERE NUCHAVE = 505 AND SEQUENCIA = 1"));
			// with no decision given, a pending request is released at its value and a released one is cancelled
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\">" + item + "2" + fim);
			assertEquals(1500, ((Number) value("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = 505 AND SEQUENCIA = 2 AND DHLIB IS NOT NULL")).intValue());
			// With sequence 2 released, releasing sequence 1 leaves nothing pending, and
			// confirmarNotaAutomaticamente lists note 505 under notas.
			Element liberado = callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\" liberar=\"S\" nuNota=\"505\" confirmarNotaAutomaticamente=\"true\">" + item + "1" + fim);
			assertEquals("N", liberado.getAttributeValue("possuiLibPendente"));
			assertEquals("505", liberado.getChild("notas").getChildText("nunota"));
			// The same call that released sequence 2 now cancels it, which clears DHLIB.
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\">" + item + "2" + fim);
			assertEquals(null, value("SELECT DHLIB FROM TSILIB WHERE NUCHAVE = 505 AND SEQUENCIA = 2"));

			// Granting 50 on event 16, below the request's current 100, is refused with this
			// message.
			assertEquals("Metas de Despesa n\u00e3o pode ser liberado a menor.", failXml("LiberacaoLimitesSP.liberarNegarLimites",
					"<params usuario=\"505\" liberar=\"S\" vlrLib=\"50\"><item nuChave=\"506\" tabela=\"TGFFIN\" evento=\"16\" sequencia=\"1" + fim));
		} finally {
			// Releases go first, then the note, the limits and the user.
			sql("DELETE FROM TSILIB WHERE NUCHAVE IN (505, 506)", "DELETE FROM TGFCAB WHERE NUNOTA = 505", "DELETE FROM TSILIM WHERE CODUSU = 505",
					"DELETE FROM TSIUSU WHERE CODUSU = 505");
		}
	}
}
