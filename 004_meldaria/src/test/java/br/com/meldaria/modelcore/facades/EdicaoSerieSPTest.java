package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J72: a serial number is found among the serials kept for the product; an item's serials are numbered on from a first one up to
 * its quantity, skipping those it has, and one of them can be removed.
 */
public class EdicaoSerieSPTest extends JobTestCase {

	@Test
	public void findsTheSerialKeptForTheProduct() throws Exception {
		sql("INSERT INTO TGFSER (NUNOTA, SEQUENCIA, CODPROD, SERIE) VALUES (7201, 1, 7201, 'SN-1')");
		assertEquals("S", callXml("EdicaoSerieSP.temSerieProduto", "<params CODPROD=\"7201\" SERIE=\"SN-1\"/>").getChild("info").getAttributeValue("temSerie"));
		assertEquals("N", callXml("EdicaoSerieSP.temSerieProduto", "<params CODPROD=\"7201\" SERIE=\"SN-2\"/>").getChild("info").getAttributeValue("temSerie"));
	}

	@Test
	public void numbersAnItemsSerialsUpToItsQuantityAndRemovesOne() throws Exception {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (7202, TIMESTAMP '2026-01-01 00:00:00', 'C')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, CODVOL) VALUES (7202, 'PRODUTO SERIADO', 'R', 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, DTNEG, CODTIPOPER, DHTIPOPER) VALUES (7202, 1, 0, 'C', 'L', DATE '2026-03-02', 7202, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, CODVOL, CONTROLE) VALUES (7202, 1, 7202, 3, 'UN', ' ')",
				"INSERT INTO TGFSER (NUNOTA, SEQUENCIA, CODPROD, SERIE) VALUES (7202, 1, 7202, '008')");
		try {
			callXml("EdicaoSerieSP.gerarSequenciaSeries", "<SERIE NUNOTA=\"7202\" SEQUENCIA=\"1\">007</SERIE>");
			callXml("EdicaoSerieSP.excluirSerie", "<SERIE NUNOTA=\"7202\" SEQUENCIA=\"1\">008</SERIE>");
			assertEquals("007,009", value("SELECT LISTAGG(SERIE, ',') WITHIN GROUP (ORDER BY SERIE) FROM TGFSER WHERE NUNOTA = 7202"));
		} finally {
			sql("DELETE FROM TGFSER WHERE NUNOTA = 7202", "DELETE FROM TGFITE WHERE NUNOTA = 7202", "DELETE FROM TGFCAB WHERE NUNOTA = 7202",
					"DELETE FROM TGFPRO WHERE CODPROD = 7202", "DELETE FROM TGFTOP WHERE CODTIPOPER = 7202");
		}
	}
}
