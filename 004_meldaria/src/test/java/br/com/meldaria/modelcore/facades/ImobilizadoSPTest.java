/*
 * Seeds asset rows (TCIBEM, TCITAX, TCITAXAJUSTE), operation types, notes, departments and note
 * items with sql. It then calls the asset services by XML and checks the next code, the offer
 * status and the copied rows. The private status helper wraps buscarBem for product 6971. Some
 * tests remove their rows in finally blocks, others after their last assertion.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J69: the next sequential asset code is one above the highest numeric code, leaving out the "all assets" row; an alphanumeric
 * numbering of a note's item starts after its product's earlier items. */
public class ImobilizadoSPTest extends JobTestCase {

	@Test
	public void answersTheCodeAfterTheHighestAssetCode() throws Exception {
		sql("INSERT INTO TCIBEM (CODBEM, CODPROD, DESCRBEM) VALUES ('0006941', 6901, 'EMPILHADEIRA')",
				"INSERT INTO TCIBEM (CODBEM, CODPROD, DESCRBEM) VALUES ('0006902', 6902, 'TORNO')",
				"INSERT INTO TCIBEM (CODBEM, CODPROD) VALUES ('<TODOS>', 6901)");
		assertEquals("6942", callXml("ImobilizadoSP.buscarNumeracaoSequencial", "<params/>").getChildText("sequencia"));
		// an alphanumeric numbering starts after the quantities of the note's earlier items of the same product
		sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (6941, 1, 6901, 3), (6941, 2, 6902, 1), (6941, 3, 6901, 2)");
		try {
			// Item 3 of product 6901 follows item 1 of the same product, which has 3 units, so its
			// numbering starts at 3. Item 2 of product 6902 has no earlier item of its product, so
			// it starts at 0, and items of other products do not count.
			assertEquals("3 0", callXml("ImobilizadoSP.buscarsSequenciaInicialNumeracaoAlfanumerica", "<params NUNOTA=\"6941\" SEQUENCIA=\"3\" CODPROD=\"6901\"/>").getChildText("sequencia")
					+ " " + callXml("ImobilizadoSP.buscarsSequenciaInicialNumeracaoAlfanumerica", "<params NUNOTA=\"6941\" SEQUENCIA=\"2\" CODPROD=\"6902\"/>").getChildText("sequencia"));
		} finally {
			sql("DELETE FROM TGFITE WHERE NUNOTA = 6941");
		}
	}

	@Test
	public void aFreeAssetIsOfferedWithItsDepartmentAndAWrittenOffOneIsNot() throws Exception {
		// Asset 611 is free and located in department 6951. Asset 612 has a write-off date, and no
		// asset 613 is inserted. The note's operation type has ATUALBEM B.
		sql("INSERT INTO TCIBEM (CODBEM, CODPROD, DESCRBEM) VALUES ('611', 6951, 'PRENSA')",
				"INSERT INTO TCIBEM (CODBEM, CODPROD, DTBAIXA) VALUES ('612', 6951, DATE '2024-02-01')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALBEM) VALUES (6951, DATE '2020-01-01', 'C', 'B')",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER) VALUES (6951, 6951, DATE '2020-01-01')",
				"INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (6951, 'EXPEDICAO')",
				"INSERT INTO TCILOC (CODPROD, CODBEM, DTENTRADA, CODDEPTO) VALUES (6951, '611', DATE '2024-01-01', 6951)");
		org.jdom.Element bem = callXml("ImobilizadoSP.buscarBem", "<param codBem=\"611\" codProd=\"6951\" nunota=\"6951\"/>").getChild("Bem");
		// STATUS 1 offers the asset, together with the description of the department where it is
		// located.
		assertEquals("1", bem.getAttributeValue("STATUS"));
		assertEquals("EXPEDICAO", bem.getAttributeValue("DESCRICAODEP"));
		// The written-off 612 gives STATUS 2, and 613, which has no row, gives STATUS 3.
		assertEquals("2", callXml("ImobilizadoSP.buscarBem", "<param codBem=\"612\" codProd=\"6951\" nunota=\"6951\"/>").getChild("Bem").getAttributeValue("STATUS"));
		assertEquals("3", callXml("ImobilizadoSP.buscarBem", "<param codBem=\"613\" codProd=\"6951\" nunota=\"6951\"/>").getChild("Bem").getAttributeValue("STATUS"));
		sql("DELETE FROM TCIBEM WHERE CODPROD = 6951", "DELETE FROM TGFTOP WHERE CODTIPOPER = 6951", "DELETE FROM TGFCAB WHERE NUNOTA = 6951",
				"DELETE FROM TFPDEP WHERE CODDEP = 6951", "DELETE FROM TCILOC WHERE CODPROD = 6951");
	}

	@Test
	public void anAssetIsOfferedToALoanItsReturnOrAReentryByTheOperationTypesRule() throws Exception {
		// Operation types 6971, 6972 and 6973, with ATUALBEM T, D and E, belong to the notes with
		// the same numbers. Notes 6971 and 6972 carry contract 5.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALBEM) VALUES (6971, DATE '2020-01-01', 'V', 'T')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALBEM) VALUES (6972, DATE '2020-01-01', 'C', 'D')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALBEM) VALUES (6973, DATE '2020-01-01', 'C', 'E')",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER, NUMCONTRATO) VALUES (6971, 6971, DATE '2020-01-01', 5)",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER, NUMCONTRATO) VALUES (6972, 6972, DATE '2020-01-01', 5)",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER) VALUES (6973, 6973, DATE '2020-01-01')",
				"INSERT INTO TCIBEM (CODBEM, CODPROD, NUMCONTRATO, NUNOTASAIDA) VALUES ('631', 6971, 5, 6900)",
				"INSERT INTO TCIBEM (CODBEM, CODPROD, NUMCONTRATO) VALUES ('632', 6971, 7)",
				"INSERT INTO TCIBEM (CODBEM, CODPROD, DTBAIXA, NUNOTABAIXA) VALUES ('633', 6971, DATE '2024-02-01', 6900)");
		// The expected string, traced: 631 is on contract 5, so it is offered to the loan (1). 632
		// is on contract 7, so it is refused (2). 631 has output note 6900 on contract 5, so it is
		// offered to the return (1). 633 was written off by note 6900, so it is offered to the
		// reentry (1). 631 was never written off, so it is refused to the reentry (2).
		try {
			// a loan takes an asset free or of the note's contract; its return one lent on that contract before; a reentry one written off before
			assertEquals("1 2 1 1 2", status("631", 6971) + " " + status("632", 6971) + " " + status("631", 6972) + " " + status("633", 6973) + " " + status("631", 6973));
		} finally {
			sql("DELETE FROM TCIBEM WHERE CODPROD = 6971", "DELETE FROM TGFCAB WHERE NUNOTA IN (6971, 6972, 6973)", "DELETE FROM TGFTOP WHERE CODTIPOPER IN (6971, 6972, 6973)");
		}
	}

	/**
	 * Asks buscarBem about one asset of product 6971 under a note and returns only the STATUS
	 * attribute of the Bem element.
	 */
	private static String status(String codBem, int nuNota) throws Exception {
		return callXml("ImobilizadoSP.buscarBem", "<param codBem=\"" + codBem + "\" codProd=\"6971\" nunota=\"" + nuNota + "\"/>").getChild("Bem").getAttributeValue("STATUS");
	}

	@Test
	public void duplicatesAnAssetWithItsRatesUnderEachNewCode() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD) VALUES (6961, 'EMPILHADEIRA', 'I')",
				"INSERT INTO TCIBEM (CODBEM, CODPROD) VALUES ('<TODOS>', 6961)",
				"INSERT INTO TCIBEM (CODBEM, CODPROD, DESCRBEM, CODEMP) VALUES ('621', 6961, 'EMPILHADEIRA 1', 1)",
				"INSERT INTO TCITAX (CODPROD, CODBEM, DTINICIO, TAXA) VALUES (6961, '621', DATE '2024-01-01', 10)",
				"INSERT INTO TCITAXAJUSTE (CODPROD, CODBEM, DTINICIO, TAXA) VALUES (6961, '621', DATE '2024-01-01', 5)");
		// Each bem child names a new code. Asset 621 of product 6961 is copied under 622 and under
		// 623, with its description and both rate tables.
		callXml("ImobilizadoSP.duplicarBemVariasVezes", "<Bens CODPROD=\"6961\" CODBEM=\"621\"><bem CODBEM=\"622\"/><bem CODBEM=\"623\"/></Bens>");
		// The checks are spread over both copies: the description on 623, the rate 10 on 622 and
		// the adjustment rate 5 on 623.
		assertEquals("EMPILHADEIRA 1", value("SELECT DESCRBEM FROM TCIBEM WHERE CODPROD = 6961 AND CODBEM = '623'"));
		assertEquals(10, ((Number) value("SELECT TAXA FROM TCITAX WHERE CODPROD = 6961 AND CODBEM = '622'")).intValue());
		assertEquals(5, ((Number) value("SELECT TAXA FROM TCITAXAJUSTE WHERE CODPROD = 6961 AND CODBEM = '623'")).intValue());
		sql("DELETE FROM TCITAXAJUSTE WHERE CODPROD = 6961", "DELETE FROM TCITAX WHERE CODPROD = 6961", "DELETE FROM TCIBEM WHERE CODPROD = 6961",
				"DELETE FROM TGFPRO WHERE CODPROD = 6961");
	}
}
