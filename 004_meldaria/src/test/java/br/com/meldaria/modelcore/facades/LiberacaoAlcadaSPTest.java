package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J4: the pending approval requests of a note are listed and removed; those already released stay. */
public class LiberacaoAlcadaSPTest extends JobTestCase {

	@Test
	public void removesOnlyThePendingRequestsOfTheNote() throws Exception {
		sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL) VALUES (401, 'TGFCAB', 10, 1, 0, 0, 100)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, DHLIB) VALUES (401, 'TGFCAB', 11, 1, 0, 0, 100, SYSDATE)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL) VALUES (402, 'TGFCAB', 10, 1, 0, 0, 100)");
		callXml("LiberacaoAlcadaSP.excluiLiberacoes", "<liberacao nuChave=\"401\"/>");
		assertEquals(11, ((Number) value("SELECT MAX(EVENTO) FROM TSILIB WHERE NUCHAVE = 401 HAVING COUNT(*) = 1")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSILIB WHERE NUCHAVE = 402")).intValue());
	}

	@Test
	public void listsThePendingRequestsOfTheNote() throws Exception {
		sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, NUNOTA, CODUSULIB) VALUES (403, 'TGFCAB', 10, 1, 0, 0, 100, 403, 0)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, NUNOTA, DHLIB) VALUES (403, 'TGFCAB', 11, 1, 0, 0, 100, 403, SYSDATE)");
		try {
			List<?> pendentes = callXml("LiberacaoAlcadaSP.getLiberacoesPendentes", "<params nuNota=\"403\"/>").getChild("liberacoes").getChildren("liberacao");
			assertEquals(1, pendentes.size());
			assertEquals("10", ((Element) pendentes.get(0)).getAttributeValue("evento"));

			// a released request whose value changed since is pending again; a cascade's approver is not edited
			sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRANTERIOR, NUNOTA, DHLIB) VALUES (403, 'TGFCAB', 12, 1, 0, 0, 100, 50, 403, SYSDATE)",
					"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, NUNOTA) VALUES (403, 'TGFCAB', 13, 1, 1, 0, 100, 403)");
			StringBuilder eventos = new StringBuilder();
			for (Object liberacao : callXml("LiberacaoAlcadaSP.getLiberacoesPendentes", "<params nuNota=\"403\"/>").getChild("liberacoes").getChildren("liberacao")) {
				eventos.append(((Element) liberacao).getAttributeValue("evento")).append(((Element) liberacao).getAttributeValue("editaLiberador")).append(' ');
			}
			assertEquals("10true 12true 13false ", eventos.toString());
		} finally {
			sql("DELETE FROM TSILIB WHERE NUCHAVE = 403");
		}
	}
}
