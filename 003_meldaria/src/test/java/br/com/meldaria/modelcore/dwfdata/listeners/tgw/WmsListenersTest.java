/*
 * Checks three WMS listener rules by saving through CRUDServiceProvider.saveRecord. Each refused
 * save is compared against failXml's exact message. One test seeds a separation area and four
 * addresses, then runs area ranges, storage links and task items in sequence. Its finally block
 * deletes from every table touched.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Part 003's WMS listeners, bound to their entities and reached through the CRUD service's saves (J168): separation
 * areas do not share address ranges, a storage link is configured once, and task items save.
 */
public class WmsListenersTest extends JobTestCase {

	/**
	 * key is always written; the empty string passed for new rows yields an empty key element.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	@Test
	public void areaRangesAndStorageLinksAreNotRepeated() throws Exception {
		// The addresses read 31.01, 31.05, 31.03 and 31.09, so the second range starting at 31.03
		// begins inside the first range 31.01 to 31.05.
		sql("INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP) VALUES (31901, 'AREA A')", "INSERT INTO TGWEND (CODEND, ENDERECO) VALUES (31901, '31.01')",
				"INSERT INTO TGWEND (CODEND, ENDERECO) VALUES (31902, '31.05')", "INSERT INTO TGWEND (CODEND, ENDERECO) VALUES (31903, '31.03')",
				"INSERT INTO TGWEND (CODEND, ENDERECO) VALUES (31904, '31.09')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("EnderecoAreaSep", "<CODAREASEP>31901</CODAREASEP><CODENDINI>31901</CODENDINI><CODENDFIM>31902</CODENDFIM>", ""));
			// The message names the area by NOMEAREASEP and the existing range by its address
			// codes, not by ENDERECO.
			assertEquals("A Área [AREA A] já contém a faixa de endereço de [31901] até [31902].", failXml("CRUDServiceProvider.saveRecord",
					save("EnderecoAreaSep", "<CODAREASEP>31901</CODAREASEP><CODENDINI>31903</CODENDINI><CODENDFIM>31904</CODENDFIM>", "")));

			// The second link has a new CODLIGACAO 31902 but the same product 31901 and brand
			// MARCA, so the refusal rests on product and brand rather than on the key.
			callXml("CRUDServiceProvider.saveRecord", save("RelacionamentoArmazenagem", "<CODLIGACAO>31901</CODLIGACAO><CODPROD1>31901</CODPROD1><MARCA2>MARCA</MARCA2>", ""));
			assertEquals("Já existe ligação do produto 31901 com a marca MARCA configurado.", failXml("CRUDServiceProvider.saveRecord",
					save("RelacionamentoArmazenagem", "<CODLIGACAO>31902</CODLIGACAO><CODPROD1>31901</CODPROD1><MARCA2>MARCA</MARCA2>", "")));

			String item = "<NUTAREFA>31901</NUTAREFA><SEQUENCIA>1</SEQUENCIA>";
			callXml("CRUDServiceProvider.saveRecord", save("ItemTarefa", item + "<CODPROD>31901</CODPROD><CODENDORIGEM>31901</CODENDORIGEM><CODENDDESTINO>31902</CODENDDESTINO><QTDORIG>1</QTDORIG>", ""));
			// The update sends only QTDORIG, with NUTAREFA and SEQUENCIA moved into the key so the
			// existing item is changed.
			callXml("CRUDServiceProvider.saveRecord", save("ItemTarefa", "<QTDORIG>2</QTDORIG>", item));
			assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) value("SELECT QTDORIG FROM TGWITT WHERE NUTAREFA = 31901")));
		} finally {
			sql("DELETE FROM TGWEAS WHERE CODAREASEP = 31901", "DELETE FROM TGWARS WHERE CODAREASEP = 31901", "DELETE FROM TGWEND WHERE CODEND BETWEEN 31901 AND 31904",
					"DELETE FROM TGWRARM WHERE CODLIGACAO IN (31901, 31902)", "DELETE FROM TGWITT WHERE NUTAREFA = 31901");
		}
	}
}
