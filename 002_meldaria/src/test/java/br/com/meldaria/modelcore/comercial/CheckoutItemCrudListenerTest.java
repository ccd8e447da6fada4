/*
 * Seeds a product, a check-out with one item and a note with one item, all keyed 197011. It then
 * loads CheckoutItem records through the CRUD service with the listener attached, and checks that
 * both items come back with the note's item first. The finally block deletes the items before
 * their headers and the product last.
 */
package br.com.meldaria.modelcore.comercial;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * The check-out screen's items (CheckoutItemCrudListener, J168): the items of the check-out and of the note that the
 * screen's session names, one list sorted by note and then by check-out.
 */
public class CheckoutItemCrudListenerTest extends JobTestCase {

	@Test
	public void theScreenListsTheNoteItemsAndTheCheckoutItemsTogether() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD, REFERENCIA) VALUES (197011, 'CHECKOUT', 'UN', 0, 'REF197011')",
				"INSERT INTO TGFCKC (NUCKC) VALUES (197011)",
				"INSERT INTO TGFCKI (NUCKC, SEQCKI, CODPROD, CODVOL, QTDNEG, VLRUNIT, CODBARRA) VALUES (197011, 1, 197011, 'UN', 2, 10, '789197011')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DTNEG) VALUES (197011, 1, 0, 'P', 0, DATE '2026-06-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, CODEMP) VALUES (197011, 1, 197011, 'UN', 3, 5, 15, 1)");
		try {
			// The two txProperties pass the check-out number and the note number that the listener
			// reads to pick both sources.
			Element entities = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"CheckoutItem\" crudListener=\"br.com.meldaria.modelcore.comercial.CheckoutItemCrudListener\">"
					+ "<entity><fieldset list=\"NUCKC,SEQCKI,CODPROD,QTDNEG,CODBARRA\"/></entity><txProperties>"
					+ "<prop name=\"br.com.meldaria.checkout.produto.nuckc\" value=\"197011\"/><prop name=\"br.com.meldaria.checkout.produto.nunota\" value=\"197011\"/>"
					+ "</txProperties></dataSet>").getChild("entities");
			List<?> rows = entities.getChildren("entity");
			assertEquals(2, rows.size());
			// Field indexes follow the fieldset list, so f0 is NUCKC and f4 is CODBARRA. The
			// note's row has no check-out number and shows the product's REFERENCIA as its code;
			// the check-out row shows its own bar code.
			assertEquals("REF197011", ((Element) rows.get(0)).getChildText("f4"));
			assertEquals("", ((Element) rows.get(0)).getChildText("f0"));
			assertEquals("197011", ((Element) rows.get(1)).getChildText("f0"));
			assertEquals("789197011", ((Element) rows.get(1)).getChildText("f4"));
		} finally {
			sql("DELETE FROM TGFITE WHERE NUNOTA = 197011", "DELETE FROM TGFCAB WHERE NUNOTA = 197011", "DELETE FROM TGFCKI WHERE NUCKC = 197011",
					"DELETE FROM TGFCKC WHERE NUCKC = 197011", "DELETE FROM TGFPRO WHERE CODPROD = 197011");
		}
	}
}
