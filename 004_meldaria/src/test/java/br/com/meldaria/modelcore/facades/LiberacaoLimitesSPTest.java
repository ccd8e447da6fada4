package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.jdom.Element;

import org.junit.Test;

/** J5: a limit release request is released by the approver with the value he grants, within his limit for the event; a report's release marks the report and an accounting lock's release approves its request. Including a
 * partner's discounts in a title goes up to the save of the title, which ends at the licence check. */
public class LiberacaoLimitesSPTest extends JobTestCase {

	@Test
	public void releasesARequestWithTheValueGranted() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (501, 'LIBERADOR', 0)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (501, 0, 10, 'V', 500)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) "
				+ "VALUES (501, 'TGFCAB', 10, 1, 0, 0, 1500, 1000, 0, SYSDATE)");
		try {
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"501\" liberar=\"S\" obsLib=\"ok\" vlrLib=\"1200\">"
					+ "<item nuChave=\"501\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>");
			assertEquals("N", value("SELECT REPROVADO FROM TSILIB WHERE NUCHAVE = 501"));
			assertEquals(0, new BigDecimal(1200).compareTo((BigDecimal) value("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = 501")));
			assertEquals(501, ((Number) value("SELECT CODUSULIB FROM TSILIB WHERE NUCHAVE = 501 AND DHLIB IS NOT NULL")).intValue());

			// a report's limit (event 45) released marks the report released and approved
			sql("INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (501, 0, 45, 'V', 500)", "INSERT INTO TGACLL (NUCLL, STATUS) VALUES (503, 'A')",
					"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) "
					+ "VALUES (503, 'TGFCAB', 45, 1, 0, 503, 100, 50, 0, SYSDATE)");
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"501\" obsLib=\"ok\" vlrLib=\"100\">"
					+ "<item nuChave=\"503\" tabela=\"TGFCAB\" evento=\"45\" sequencia=\"1\" seqCascata=\"0\" nucll=\"503\"/></params>");
			assertEquals("LS", value("SELECT STATUS || APROVADO FROM TGACLL WHERE NUCLL = 503"));

			// an accounting lock's release request (event 79) released is approved
			sql("INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (501, 0, 79, 'V', 500)",
					"INSERT INTO LIBERACAOBLOQUEIOCONTABIL (NULIBERACAO) VALUES (504)",
					"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) "
					+ "VALUES (504, 'BLOQCTB', 79, 1, 0, 0, 100, 50, 0, SYSDATE)");
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"501\" liberar=\"S\" obsLib=\"ok\" vlrLib=\"100\">"
					+ "<item nuChave=\"504\" tabela=\"BLOQCTB\" evento=\"79\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>");
			assertEquals("A", value("SELECT STATUSLIB FROM LIBERACAOBLOQUEIOCONTABIL WHERE NULIBERACAO = 504"));
		} finally {
			sql("DELETE FROM TSILIB WHERE NUCHAVE IN (501, 503, 504)", "DELETE FROM TGACLL WHERE NUCLL = 503", "DELETE FROM LIBERACAOBLOQUEIOCONTABIL WHERE NULIBERACAO = 504", "DELETE FROM TSILIM WHERE CODUSU = 501", "DELETE FROM TSIUSU WHERE CODUSU = 501");
		}
	}

	@Test
	public void refusesUserZeroAsApprover() throws Exception {
		assertEquals("O usuário ZERO não pode liberar ou negar limites.", failXml("LiberacaoLimitesSP.liberarNegarLimites",
				"<params usuario=\"0\" liberar=\"S\"><item nuChave=\"502\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>"));
	}

	@Test
	public void includingThePartnersDiscountsEndsAtTheLicenceCheck() throws Exception {
		sql("INSERT INTO TGFFIN (NUFIN, CODPARC, DTNEG, VLRDESDOB, RECDESP) VALUES (50101, 50101, DATE '2024-01-10', 1000, 1)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, DTNEG, VLRDESDOB, RECDESP) VALUES (50102, 50101, DATE '2024-01-11', 1000, 1)",
				"INSERT INTO TGFDFI (CODDESC, DESCRDESC) VALUES (50101, 'PONTUALIDADE')", "INSERT INTO TGFDFI (CODDESC, DESCRDESC) VALUES (50102, 'CONTRATO')",
				"INSERT INTO TGFDFP (CODPARC, CODDESC, DTINICIO, DTFIM, PERCDESC) VALUES (50101, 50101, DATE '2024-01-01', DATE '2024-12-31', 5)",
				"INSERT INTO TGFDFP (CODPARC, CODDESC, DTINICIO, DTFIM, PERCDESC, VLRDESC) VALUES (50101, 50102, DATE '2024-01-01', DATE '2024-12-31', 0, 300)",
				"INSERT INTO TGFDFA (NUFIN, CODDESC, VLRDESCCONTRATADO) VALUES (50102, 50102, 100)");
		try {
			String erro = failXml("LiberacaoLimitesSP.incluirDescontos", "<params nuFin=\"50101\" vlrDesdob=\"1000\"/>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFDFA WHERE NUFIN IN (50101, 50102)", "DELETE FROM TGFDFP WHERE CODPARC = 50101", "DELETE FROM TGFDFI WHERE CODDESC IN (50101, 50102)",
					"DELETE FROM TGFFIN WHERE NUFIN IN (50101, 50102)");
		}
	}

	@Test
	public void deniesTogglesAndTellsWhetherTheNoteStillWaitsForAReleaseOrCanBeConfirmed() throws Exception {
		String lib = "INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) VALUES ";
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (505, 'LIBERADOR2', 0)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (505, 0, 10, 'V', 500)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (505, 0, 16, 'V', 500)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, DTNEG) VALUES (505, 1, 0, 'P', 'A', DATE '2026-03-02')",
				lib + "(505, 'TGFCAB', 10, 1, 0, 0, 1500, 1000, 0, SYSDATE)", lib + "(505, 'TGFCAB', 10, 2, 0, 0, 1500, 1000, 0, SYSDATE)",
				lib + "(506, 'TGFFIN', 16, 1, 0, 0, 100, 50, 0, SYSDATE)");
		String item = "<item nuChave=\"505\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"";
		String fim = "\" seqCascata=\"0\" nucll=\"0\"/></params>";
		try {
			Element negado = callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\" liberar=\"N\" nuNota=\"505\">" + item + "1" + fim);
			assertEquals("S", negado.getAttributeValue("possuiLibPendente"));
			assertEquals("S", value("SELECT REPROVADO FROM TSILIB WHERE NUCHAVE = 505 AND SEQUENCIA = 1"));
			// with no decision given, a pending request is released at its value and a released one is cancelled
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\">" + item + "2" + fim);
			assertEquals(1500, ((Number) value("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = 505 AND SEQUENCIA = 2 AND DHLIB IS NOT NULL")).intValue());
			Element liberado = callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\" liberar=\"S\" nuNota=\"505\" confirmarNotaAutomaticamente=\"true\">" + item + "1" + fim);
			assertEquals("N", liberado.getAttributeValue("possuiLibPendente"));
			assertEquals("505", liberado.getChild("notas").getChildText("nunota"));
			callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"505\">" + item + "2" + fim);
			assertEquals(null, value("SELECT DHLIB FROM TSILIB WHERE NUCHAVE = 505 AND SEQUENCIA = 2"));

			assertEquals("Metas de Despesa n\u00e3o pode ser liberado a menor.", failXml("LiberacaoLimitesSP.liberarNegarLimites",
					"<params usuario=\"505\" liberar=\"S\" vlrLib=\"50\"><item nuChave=\"506\" tabela=\"TGFFIN\" evento=\"16\" sequencia=\"1" + fim));
		} finally {
			sql("DELETE FROM TSILIB WHERE NUCHAVE IN (505, 506)", "DELETE FROM TGFCAB WHERE NUNOTA = 505", "DELETE FROM TSILIM WHERE CODUSU = 505",
					"DELETE FROM TSIUSU WHERE CODUSU = 505");
		}
	}
}
