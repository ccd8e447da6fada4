/*
 * Calls substituirNatureza with the old and new nature codes, then checks the rows that pointed at
 * the old one and whether the old nature was kept or deleted as excluiNatureza asks.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J70: one nature replaced by another wherever a foreign key points at it. */
public class NaturezaSPTest extends JobTestCase {

	@Test
	public void movesTheTitlesToTheNewNatureAndDeletesTheOldOne() throws Exception {
		sql("INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (7001, 'VENDAS')", "INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (7002, 'RECEITAS')",
				"INSERT INTO TGFFIN (NUFIN, CODNAT) VALUES (7001, 7001)");
		// With excluiNatureza true, title 7001 moves to nature 7002 and nature 7001 is removed.
		callXml("NaturezaSP.substituirNatureza", "<opcoes naturezaSubstituida=\"7001\" naturezaNova=\"7002\" excluiNatureza=\"true\"/>");
		assertEquals(7002, ((Number) value("SELECT CODNAT FROM TGFFIN WHERE NUFIN = 7001")).intValue());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFNAT WHERE CODNAT = 7001")).intValue());
	}

	@Test
	public void mergesAnApportionmentThatAlreadyHasTheNewNature() throws Exception {
		sql("INSERT INTO TGFNAT (CODNAT) VALUES (7003)", "INSERT INTO TGFNAT (CODNAT) VALUES (7004)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODSITE, CODPARC, PERCRATEIO) VALUES ('F', 7011, 7003, 1, 0, 0, 0, 40)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODSITE, CODPARC, PERCRATEIO) VALUES ('F', 7011, 7004, 1, 0, 0, 0, 60)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODSITE, CODPARC, PERCRATEIO) VALUES ('F', 7012, 7003, 1, 0, 0, 0, 100)");
		// Title 7011 already has a 60% share on 7004, so its 40% on 7003 merges into that share
		// (40 + 60 = 100), while the single 100% share of 7012 is simply moved. With
		// excluiNatureza false, nature 7003 stays.
		callXml("NaturezaSP.substituirNatureza", "<opcoes naturezaSubstituida=\"7003\" naturezaNova=\"7004\" excluiNatureza=\"false\"/>");
		assertEquals("7011:7004:100,7012:7004:100", value("SELECT LISTAGG(NUFIN || ':' || CODNAT || ':' || PERCRATEIO, ',') WITHIN GROUP (ORDER BY NUFIN) FROM TGFRAT WHERE NUFIN IN (7011, 7012)"));
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFNAT WHERE CODNAT = 7003")).intValue());
	}
}
