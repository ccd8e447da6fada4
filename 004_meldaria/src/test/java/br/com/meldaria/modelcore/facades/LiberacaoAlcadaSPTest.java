package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J4: the pending approval requests of a note are removed; those already released stay. */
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
}
