/*
 * Tests the serial-number service through its XML entry points against the database prepared by
 * JobTestCase: a lookup of one serial for a product, the generation of a run of serials for a note
 * item from a starting number, and the removal of one or all of an item's serials. The two later
 * tests insert their fixture rows with codes in the 72xx range and delete them in a finally block,
 * removing child rows such as TGFSER and TGFITE before their parents. The smart-card test also
 * writes a TSIPAR parameter and clears the parameter caches after writing it and again after
 * deleting it.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J72: a serial number is found among the serials kept for the product; an item's serials are numbered on from a first one up to
 * its quantity, skipping those it has, and one of them can be removed.
 */
public class EdicaoSerieSPTest extends JobTestCase {

	/**
	 * temSerieProduto answers in the info element's temSerie attribute; this test has no finally
	 * block, so its TGFSER row stays after the run.
	 */
	@Test
	public void findsTheSerialKeptForTheProduct() throws Exception {
		sql("INSERT INTO TGFSER (NUNOTA, SEQUENCIA, CODPROD, SERIE) VALUES (7201, 1, 7201, 'SN-1')");
		// The row matches on both product 7201 and serial SN-1, so the answer is "S".
		assertEquals("S", callXml("EdicaoSerieSP.temSerieProduto", "<params CODPROD=\"7201\" SERIE=\"SN-1\"/>").getChild("info").getAttributeValue("temSerie"));
		// Same product but a serial that has no row, so the answer is "N".
		assertEquals("N", callXml("EdicaoSerieSP.temSerieProduto", "<params CODPROD=\"7201\" SERIE=\"SN-2\"/>").getChild("info").getAttributeValue("temSerie"));
	}

	@Test
	public void numbersAnItemsSerialsUpToItsQuantityAndRemovesOne() throws Exception {
		// The item has QTDNEG 3 and already holds serial 008; the header's DHTIPOPER equals the
		// operation type's DHALTER, so the note points at that operation-type row.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (7202, TIMESTAMP '2026-01-01 00:00:00', 'C')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, CODVOL) VALUES (7202, 'PRODUTO SERIADO', 'R', 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, DTNEG, CODTIPOPER, DHTIPOPER) VALUES (7202, 1, 0, 'C', 'L', DATE '2026-03-02', 7202, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, CODVOL, CONTROLE) VALUES (7202, 1, 7202, 3, 'UN', ' ')",
				"INSERT INTO TGFSER (NUNOTA, SEQUENCIA, CODPROD, SERIE) VALUES (7202, 1, 7202, '008')");
		try {
			// From start 007 with quantity 3 the run covers 007, 008 and 009; 008 already exists
			// and is kept, so only 007 and 009 are written, at the same three-digit width as the
			// start.
			callXml("EdicaoSerieSP.gerarSequenciaSeries", "<SERIE NUNOTA=\"7202\" SEQUENCIA=\"1\">007</SERIE>");
			callXml("EdicaoSerieSP.excluirSerie", "<SERIE NUNOTA=\"7202\" SEQUENCIA=\"1\">008</SERIE>");
			// Once 008 is removed only the two generated serials remain, and ordering the LISTAGG
			// by SERIE makes the result independent of insertion order.
			assertEquals("007,009", value("SELECT LISTAGG(SERIE, ',') WITHIN GROUP (ORDER BY SERIE) FROM TGFSER WHERE NUNOTA = 7202"));
		} finally {
			sql("DELETE FROM TGFSER WHERE NUNOTA = 7202", "DELETE FROM TGFITE WHERE NUNOTA = 7202", "DELETE FROM TGFCAB WHERE NUNOTA = 7202",
					"DELETE FROM TGFPRO WHERE CODPROD = 7202", "DELETE FROM TGFTOP WHERE CODTIPOPER = 7202");
		}
	}

	@Test
	public void takesEachSerialsSmartCardFromStockAndRefusesANoteSentToTheTaxAuthority() throws Exception {
		// Note 7204 holds serial 07 with card SC-7 and ATUALESTOQUE 1, the earlier stock entry
		// that generation draws on; the MERGE switches on the parameter that ties smart cards to
		// serials.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (7203, TIMESTAMP '2026-01-01 00:00:00', 'C')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, CODVOL, UTILSMARTCARD, TIPCONTEST) VALUES (7203, 'PRODUTO SMARTCARD', 'R', 'UN', 'S', 'E')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, DTNEG, CODTIPOPER, DHTIPOPER) VALUES (7203, 1, 0, 'C', 'L', DATE '2026-03-02', 7203, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, DTNEG, CODTIPOPER, DHTIPOPER) VALUES (7204, 1, 0, 'C', 'L', DATE '2026-03-01', 7203, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, CODVOL, CONTROLE) VALUES (7203, 1, 7203, 1, 'UN', ' ')",
				"INSERT INTO TGFSER (NUNOTA, SEQUENCIA, CODPROD, SERIE, SMARTCARD, ATUALESTOQUE) VALUES (7204, 1, 7203, '07', 'SC-7', 1)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.core.usar.smartcard.com.serie', 0, 'L', 'S')");
		// Parameters are read through a cache, so it is cleared for the service to see the value
		// just merged.
		ParameterManagerFactory.getInstance().clearAllCaches();
		String serie = "<SERIE NUNOTA=\"7203\" SEQUENCIA=\"1\">";
		try {
			// A start containing a letter is refused, since a sequence needs a numeric start.
			assertEquals("Para gerar uma sequ\u00eancia, digite uma s\u00e9rie inicial num\u00e9rica.", failXml("EdicaoSerieSP.gerarSequenciaSeries", serie + "A7</SERIE>"));
			// With quantity 1 only 07 is generated, and its card SC-7 is copied from note 7204's
			// row.
			callXml("EdicaoSerieSP.gerarSequenciaSeries", serie + "07</SERIE>");
			assertEquals("SC-7", value("SELECT SMARTCARD FROM TGFSER WHERE NUNOTA = 7203 AND SERIE = '07'"));
			sql("UPDATE TGFITE SET QTDNEG = 2 WHERE NUNOTA = 7203");
			// With quantity 2 the run also needs 08, which has no stored card, so the call fails
			// and names serial 08.
			assertEquals("N\u00e3o existe Nro. de SmartCard cadastrado para a s\u00e9rie 08\nNecess\u00e1rio informar.",
					failXml("EdicaoSerieSP.gerarSequenciaSeries", serie + "07</SERIE>"));
			// no serial given removes them all
			callXml("EdicaoSerieSP.excluirSerie", serie + "</SERIE>");
			// Counting by NUNOTA alone covers every item of the note, not only sequence 1.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFSER WHERE NUNOTA = 7203")).intValue());
			sql("UPDATE TGFCAB SET STATUSNFE = 'A' WHERE NUNOTA = 7203");
			// With STATUSNFE set to 'A', even a valid numeric start is refused with a permission
			// message.
			assertEquals("Sem permiss\u00e3o para alterar esta nota.", failXml("EdicaoSerieSP.gerarSequenciaSeries", serie + "07</SERIE>"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'mge.core.usar.smartcard.com.serie'", "DELETE FROM TGFSER WHERE NUNOTA IN (7203, 7204)",
					"DELETE FROM TGFITE WHERE NUNOTA = 7203", "DELETE FROM TGFCAB WHERE NUNOTA IN (7203, 7204)", "DELETE FROM TGFPRO WHERE CODPROD = 7203",
					"DELETE FROM TGFTOP WHERE CODTIPOPER = 7203");
			// Clearing the caches again keeps the deleted smart-card parameter from reaching later
			// tests.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
