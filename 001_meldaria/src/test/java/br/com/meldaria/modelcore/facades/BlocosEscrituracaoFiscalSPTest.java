/*
 * Tests copiarBloco, which copies one company's SPED blocks (TGFEFB) and records (TGFEFR) of one
 * type to another company, in both settings of sobreporConfig. Without overwrite, the blocks and
 * records the destination already has stay as they are and only the missing ones are added; with
 * overwrite, the destination's rows of that type are replaced, and a refused record leaves it
 * untouched. The count helper gives how many rows a company has in a table.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J52: a company's SPED blocks and records copied to another company. */
public class BlocosEscrituracaoFiscalSPTest extends JobTestCase {

	/**
	 * The table name is concatenated into the SQL while the company code is bound as a parameter;
	 * the count comes back as a Number and is narrowed to int.
	 */
	private static int count(String table, int codEmp) throws Exception {
		return ((Number) value("SELECT COUNT(*) FROM " + table + " WHERE CODEMP = ?", codEmp)).intValue();
	}

	@Test
	public void copiesOnlyTheBlocksAndRecordsTheDestinationLacks() throws Exception {
		// Source 5201 has blocks C and E and records C100 and C170; destination 5202 already has
		// block C with its own description and record C100, so only block E and record C170 are
		// missing there.
		sql("INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO, SEQUENCIA) VALUES (5201, 'C', 0, 1)", "INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO, SEQUENCIA) VALUES (5201, 'E', 0, 0)",
				"INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO, DESCRICAO) VALUES (5202, 'C', 0, 'PROPRIO')",
				"INSERT INTO TGFEFR (CODEMP, BLOCO, REGISTRO, TIPO, GERARENTRADA) VALUES (5201, 'C', 'C100', 0, 'S')",
				"INSERT INTO TGFEFR (CODEMP, BLOCO, REGISTRO, TIPO, GERARSAIDA) VALUES (5201, 'C', 'C170', 0, 'S')",
				"INSERT INTO TGFEFR (CODEMP, BLOCO, REGISTRO, TIPO, GERARSAIDA) VALUES (5202, 'C', 'C100', 0, 'S')");
		callXml("BlocosEscrituracaoFiscalSP.copiarBloco", "<param codEmpOrigem=\"5201\" codEmpDest=\"5202\" tipo=\"0\" sobreporConfig=\"false\"/>");
		assertEquals("PROPRIO", value("SELECT DESCRICAO FROM TGFEFB WHERE CODEMP = 5202 AND BLOCO = 'C'"));
		// Block E, copied with no GERARBLOCO set at the source, reads N at the destination.
		assertEquals("N", value("SELECT GERARBLOCO FROM TGFEFB WHERE CODEMP = 5202 AND BLOCO = 'E'"));
		// The destination's own C100 is kept, so the source's GERARENTRADA S is not carried over.
		assertEquals("N", value("SELECT GERARENTRADA FROM TGFEFR WHERE CODEMP = 5202 AND REGISTRO = 'C100'"));
		// The kept C100 plus the added C170 make 2 records.
		assertEquals(2, count("TGFEFR", 5202));
	}

	@Test
	public void aRecordRefusedInOverwriteModeKeepsTheDestinationAsItWas() throws Exception {
		// The source's record D100 has no GERARENTRADA; the destination has only block K.
		sql("INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO) VALUES (5211, 'D', 0)", "INSERT INTO TGFEFR (CODEMP, BLOCO, REGISTRO, TIPO) VALUES (5211, 'D', 'D100', 0)",
				"INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO) VALUES (5212, 'K', 0)");
		// The refusal names the Gerar Entrada field; afterwards the destination still has its
		// single block and no records, so nothing of the overwrite remained.
		assertTrue(failXml("BlocosEscrituracaoFiscalSP.copiarBloco", "<param codEmpOrigem=\"5211\" codEmpDest=\"5212\" tipo=\"0\" sobreporConfig=\"true\"/>").contains("Gerar Entrada"));
		assertEquals(1, count("TGFEFB", 5212));
		assertEquals(0, count("TGFEFR", 5212));
	}

	@Test
	public void overwriteModeReplacesTheDestinationsBlocksAndRecordsOfThatTypeOnly() throws Exception {
		// Destination 5222 has block K with record K200 in type 0 and another block K in type 1;
		// only type 0 is copied.
		sql("INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO) VALUES (5221, 'D', 0)", "INSERT INTO TGFEFR (CODEMP, BLOCO, REGISTRO, TIPO, GERARENTRADA) VALUES (5221, 'D', 'D100', 0, 'S')",
				"INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO) VALUES (5222, 'K', 0)", "INSERT INTO TGFEFR (CODEMP, BLOCO, REGISTRO, TIPO, GERARENTRADA) VALUES (5222, 'K', 'K200', 0, 'S')",
				"INSERT INTO TGFEFB (CODEMP, BLOCO, TIPO) VALUES (5222, 'K', 1)");
		try {
			callXml("BlocosEscrituracaoFiscalSP.copiarBloco", "<param codEmpOrigem=\"5221\" codEmpDest=\"5222\" tipo=\"0\" sobreporConfig=\"true\"/>");
			// Type 0's block K and record K200 are replaced by the source's block D and record
			// D100, while the type-1 block K stays, giving D0 K1.
			assertEquals("D0 K1", value("SELECT LISTAGG(BLOCO || TIPO, ' ') WITHIN GROUP (ORDER BY BLOCO) FROM TGFEFB WHERE CODEMP = 5222"));
			assertEquals("D100", value("SELECT LISTAGG(REGISTRO, ' ') FROM TGFEFR WHERE CODEMP = 5222"));
		} finally {
			sql("DELETE FROM TGFEFR WHERE CODEMP IN (5221, 5222)", "DELETE FROM TGFEFB WHERE CODEMP IN (5221, 5222)");
		}
	}
}
