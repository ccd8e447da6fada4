package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J5: the release screen shows, for a release event, the gadgets linked to that event with their titles; once a note is confirmed,
 * its approved releases that kept a previous value take that value as current and keep no pending previous value. */
public class LiberacaoLimitesGadgetsSPTest extends JobTestCase {

	@Test
	public void listsTheGadgetsOfTheReleaseEvent() throws Exception {
		sql("INSERT INTO TSIGDG (NUGDG, TITULO) VALUES (7801, 'VENDAS DO CLIENTE')", "INSERT INTO GADGETEVENTOLIBERACAO (EVENTO, NUGDG) VALUES (78, 7801)");
		try {
			List<?> gadgets = callXml("LiberacaoLimitesSP.listaGadgetsPorEventoLiberacao", "<param NUEVENTO=\"78\"/>").getChild("gadgets").getChildren("gadget");
			assertEquals(1, gadgets.size());
			assertEquals("VENDAS DO CLIENTE", ((Element) gadgets.get(0)).getChildText("DESCRICAO"));
		} finally {
			sql("DELETE FROM GADGETEVENTOLIBERACAO WHERE EVENTO = 78", "DELETE FROM TSIGDG WHERE NUGDG = 7801");
		}
	}

	@Test
	public void aConfirmedNotesApprovedReleasesTakeTheirPreviousValue() throws Exception {
		// the note, and the releaser's limit for the event, that a release of a confirmed note is checked against
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DTNEG, STATUSNOTA) VALUES (7802, 1, 0, 'V', 0, DATE '2026-06-01', 'L')",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (0, 0, 3, 'V', 1000)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRANTERIOR, PERCANTERIOR, DHLIB, REPROVADO, VLRLIBERADO)"
				+ " VALUES (7802, 'TGFCAB', 3, 0, 0, 0, 150, 100, 0, SYSDATE, 'N', 150)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRANTERIOR, PERCANTERIOR, DHLIB, REPROVADO, VLRLIBERADO)"
						+ " VALUES (7802, 'TGFCAB', 3, 1, 0, 0, 150, 100, 0, SYSDATE, 'S', 150)");
		try {
			callXml("LiberacaoLimitesSP.eliminarPendeciasNotasConfirmadas", "<params><nota nuChave=\"7802\" evento=\"3\"/></params>");
			assertEquals("100/0", value("SELECT VLRATUAL || '/' || VLRANTERIOR FROM TSILIB WHERE NUCHAVE = 7802 AND SEQUENCIA = 0"));
			assertEquals("150/100", value("SELECT VLRATUAL || '/' || VLRANTERIOR FROM TSILIB WHERE NUCHAVE = 7802 AND SEQUENCIA = 1"));
		} finally {
			sql("DELETE FROM TSILIB WHERE NUCHAVE = 7802", "DELETE FROM TGFCAB WHERE NUNOTA = 7802", "DELETE FROM TSILIM WHERE CODUSU = 0 AND CODGRU = 0 AND EVENTO = 3");
		}
	}
}
