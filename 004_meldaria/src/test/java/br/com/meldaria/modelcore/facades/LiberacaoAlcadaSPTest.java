/*
 * Seeds TSILIB approval rows per note, calls the approval service through callXml, reads its
 * answers as JDOM elements, and reads the tables back through value. The later tests delete their
 * own keys in finally. The mailing test also merges a TSIPAR parameter, so it clears the parameter
 * caches both after setting the parameter and after removing it. Mails are counted in TMDFMG by
 * the approver's address.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J4: the pending approval requests of a note are listed and removed; those already released stay. An approver given to a request is mailed
 * its link, again when notified, and the signed-in approver releases his events. */
public class LiberacaoAlcadaSPTest extends JobTestCase {

	@Test
	public void removesOnlyThePendingRequestsOfTheNote() throws Exception {
		// Note 401 has one pending request (no DHLIB) and one released (DHLIB set); the pending
		// request of note 402 must survive the removal.
		sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL) VALUES (401, 'TGFCAB', 10, 1, 0, 0, 100)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, DHLIB) VALUES (401, 'TGFCAB', 11, 1, 0, 0, 100, SYSDATE)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL) VALUES (402, 'TGFCAB', 10, 1, 0, 0, 100)");
		callXml("LiberacaoAlcadaSP.excluiLiberacoes", "<liberacao nuChave=\"401\"/>");
		// HAVING COUNT(*) = 1 returns no row unless exactly one request is left, so getting
		// MAX(EVENTO) = 11 shows that only the released event 11 remains.
		assertEquals(11, ((Number) value("SELECT MAX(EVENTO) FROM TSILIB WHERE NUCHAVE = 401 HAVING COUNT(*) = 1")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSILIB WHERE NUCHAVE = 402")).intValue());
	}

	@Test
	public void listsThePendingRequestsOfTheNote() throws Exception {
		// Event 10 is pending and event 11 is released, so the first listing holds only event 10.
		sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, NUNOTA, CODUSULIB) VALUES (403, 'TGFCAB', 10, 1, 0, 0, 100, 403, 0)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, NUNOTA, DHLIB) VALUES (403, 'TGFCAB', 11, 1, 0, 0, 100, 403, SYSDATE)");
		try {
			List<?> pendentes = callXml("LiberacaoAlcadaSP.getLiberacoesPendentes", "<params nuNota=\"403\"/>").getChild("liberacoes").getChildren("liberacao");
			assertEquals(1, pendentes.size());
			assertEquals("10", ((Element) pendentes.get(0)).getAttributeValue("evento"));

			// a released request whose value changed since is pending again; a cascade's approver is not edited
			sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRANTERIOR, NUNOTA, DHLIB) VALUES (403, 'TGFCAB', 12, 1, 0, 0, 100, 50, 403, SYSDATE)",
					"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, NUNOTA) VALUES (403, 'TGFCAB', 13, 1, 1, 0, 100, 403)");
			// Appends each listed event with its editaLiberador flag, so order and flags are
			// checked in one string: 12 comes back because VLRANTERIOR differs from VLRATUAL, and
			// 13 is false because its SEQCASCATA is 1.
			StringBuilder eventos = new StringBuilder();
			for (Object liberacao : callXml("LiberacaoAlcadaSP.getLiberacoesPendentes", "<params nuNota=\"403\"/>").getChild("liberacoes").getChildren("liberacao")) {
				eventos.append(((Element) liberacao).getAttributeValue("evento")).append(((Element) liberacao).getAttributeValue("editaLiberador")).append(' ');
			}
			assertEquals("10true 12true 13false ", eventos.toString());
		} finally {
			sql("DELETE FROM TSILIB WHERE NUCHAVE = 403");
		}
	}

	@Test
	public void approversAreChangedAndMailedAndReleaseTheirEvents() throws Exception {
		// User 404 holds the event 10 limit with ENVIAREMAIL S and a request e-mail; user 0 holds
		// event 11's limit. Request 404 (event 10) and request 405 (event 11) both belong to note
		// 404.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, EMAILSOLLIB) VALUES (404, 'APROVADOR', 0, 'aprovador@exemplo.com')",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE, ENVIAREMAIL) VALUES (404, 0, 10, 'V', 5000, 'S')",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (0, 0, 11, 'V', 5000)",
				"INSERT INTO TGFEMP (CODEMP) VALUES (404)", "INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (404, 404, 'P', 'A')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT, NUNOTA, CODUSULIB) VALUES (404, 'TGFCAB', 10, 1, 0, 0, 1500, 1000, 0, SYSDATE, 404, 0)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT, NUNOTA, CODUSULIB, REPROVADO) VALUES (405, 'TGFCAB', 11, 1, 0, 0, 800, 500, 0, SYSDATE, 404, 0, 'N')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('endereco.acesso.externo.wge', 0, 'T', 'localhost:8080')");
		// The MERGE above changed a parameter, so cached values are dropped before the service
		// reads it.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// The hash is read from the listing and sent back unchanged with the edit, which names
			// the request by key, table, event, sequence and cascade.
			String hash = ((Element) callXml("LiberacaoAlcadaSP.getLiberacoesPendentes", "<params nuNota=\"404\"/>").getChild("liberacoes").getChildren("liberacao").get(0)).getAttributeValue("hashLiberacao");
			callXml("LiberacaoAlcadaSP.editarLiberacoes", "<liberacoes><liberacao chave=\"404\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" hashLiberacao=\"" + hash
					+ "\" liberador=\"404\" descricao=\"urgente\" valorAtual=\"1600\" enviaNotif=\"S\"/></liberacoes>");
			// Approver, observation and new value are checked as one string: 404, urgente, and
			// 1600 cast to an integer.
			assertEquals("404 urgente 1600", value("SELECT CODUSULIB || ' ' || OBSERVACAO || ' ' || CAST(VLRATUAL AS INT) FROM TSILIB WHERE NUCHAVE = 404"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'aprovador@exemplo.com'")).intValue());
			// the approver of a pending request is notified again when asked, and not when the request says no
			String notificar = "<liberacoes><liberacao chave=\"404\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" liberador=\"404\" enviaNotif=\"%s\"/></liberacoes>";
			// The same request is notified with S and then with N; only the first adds a mail,
			// taking the count from 1 to 2.
			callXml("LiberacaoAlcadaSP.notificarLiberadores", String.format(notificar, "S"));
			callXml("LiberacaoAlcadaSP.notificarLiberadores", String.format(notificar, "N"));
			assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'aprovador@exemplo.com'")).intValue());
			// The event is given on the root and the request on the child; request 405 is released
			// at 700, below its current 800.
			callXml("LiberacaoAlcadaSP.liberarEventoNotas", "<liberacoes evento=\"11\"><liberacao chave=\"405\" tabela=\"TGFCAB\" sequencia=\"1\" seqCascata=\"0\" vlrLiberado=\"700\"/></liberacoes>");
			assertEquals(700, ((Number) value("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = 405 AND DHLIB IS NOT NULL")).intValue());
		} finally {
			sql("DELETE FROM TMDFMG WHERE EMAIL = 'aprovador@exemplo.com'", "DELETE FROM TSILIB WHERE NUCHAVE IN (404, 405)", "DELETE FROM TGFCAB WHERE NUNOTA = 404", "DELETE FROM TGFEMP WHERE CODEMP = 404",
					"DELETE FROM TSILIM WHERE CODUSU = 404 OR (CODUSU = 0 AND EVENTO = 11)", "DELETE FROM TSIUSU WHERE CODUSU = 404", "DELETE FROM TSIPAR WHERE CHAVE = 'endereco.acesso.externo.wge' AND CODUSU = 0");
			// Clears the caches again so the removed parameter is not served to later tests.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
