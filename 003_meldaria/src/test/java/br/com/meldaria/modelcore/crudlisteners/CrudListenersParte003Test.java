package br.com.meldaria.modelcore.crudlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/**
 * Part 003's CRUD service listeners, named by the screen in the request (attribute crudListener) of the CRUD
 * service's loads (J168): the rule each applies to the rows it answers.
 */
public class CrudListenersParte003Test extends JobTestCase {

	@Test
	public void aConferenceItemShowsItsBarcodeAndTheQuantityLeftToCheck() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD, REFERENCIA) VALUES (183011, 'CONFERIDO', 'UN', 0, 'REF183011')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (183011, TIMESTAMP '2026-01-01 00:00:00', 'P')",
				"INSERT INTO TGFCCO (NUCCO, CODTIPOPER, EXIBIRCODBARRAS) VALUES (183011, 183011, 'S')",
				"INSERT INTO TGFBAR (CODBARRA, CODPROD, CODVOL) VALUES ('7890000183011', 183011, 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (183011, 1, 0, 'P', 183011, TIMESTAMP '2026-01-01 00:00:00', DATE '2026-06-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, QTDCONFERIDA, VLRUNIT, VLRTOT, CODEMP) VALUES (183011, 1, 183011, 'UN', 5, 2, 10, 50, 1)");
		try {
			Element item = callXml("CRUDServiceProvider.loadRecord", "<dataSet rootEntity=\"ItemNota\" crudListener=\"br.com.meldaria.modelcore.comercial.ItensPedidoConferenciaCrudListener\">"
					+ "<entity><fieldset list=\"QTDNEG\"/></entity><rows><row><NUNOTA>183011</NUNOTA><SEQUENCIA>1</SEQUENCIA></row></rows></dataSet>").getChild("entities").getChild("entity");
			assertEquals("7890000183011", item.getChildText("CODBARRAS"));
			assertEquals(3, new java.math.BigDecimal(item.getChildText("QTDNEG")).intValue());
		} finally {
			sql("DELETE FROM TGFITE WHERE NUNOTA = 183011", "DELETE FROM TGFCAB WHERE NUNOTA = 183011", "DELETE FROM TGFBAR WHERE CODPROD = 183011",
					"DELETE FROM TGFCCO WHERE NUCCO = 183011", "DELETE FROM TGFTOP WHERE CODTIPOPER = 183011", "DELETE FROM TGFPRO WHERE CODPROD = 183011");
		}
	}

	@Test
	public void titlesOfAPartnerWithItsOwnInterestRaiseTheRenegotiationNotice() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, PERCJURO) VALUES (183021, 'COM JUROS', 2)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (183022, 'SEM JUROS')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (183021, 1, 183021, DATE '2026-06-01', 50, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (183022, 1, 183022, DATE '2026-06-01', 50, 1, 'N')");
		try {
			String pedido = "<dataSet rootEntity=\"Financeiro\" crudListener=\"br.com.meldaria.modelcore.dwfdata.listeners.tgf.FinanceiroCrudListener\">"
					+ "<entity><fieldset list=\"NUFIN\"/></entity><criteria><expression>this.NUFIN = %d</expression></criteria></dataSet>";
			String semJuros = ApplicationServer.callService("CRUDServiceProvider.loadRecords", String.format(pedido, 183022));
			assertTrue(semJuros, semJuros.contains("status=\"1\""));
			assertFalse(semJuros.contains("usouJurosMultaParceiro"));
			assertTrue(ApplicationServer.callService("CRUDServiceProvider.loadRecords", String.format(pedido, 183021)).contains("Renegociacao.usouJurosMultaParceiro"));
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN IN (183021, 183022)", "DELETE FROM TGFPAR WHERE CODPARC IN (183021, 183022)");
		}
	}
}
