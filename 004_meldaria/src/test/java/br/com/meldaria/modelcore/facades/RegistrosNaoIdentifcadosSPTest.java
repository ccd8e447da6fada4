/*
 * Checks two reports over keys held in BMVCache's static lists: "CAB" keys are looked up as notes
 * and "FIN" keys as titles, and each is answered as an XML element with its related names. Because
 * the cache is static, every test removes the keys it added in a finally block, then deletes its
 * rows children first.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BMVCache;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.Test;

/** J271: a note whose key is in the compliance cache's list "CAB" is reported with its partner, operation type and user; a key with no note is skipped;
 * a title of the list "FIN" with its kind, partner, title type and contract. */
public class RegistrosNaoIdentifcadosSPTest extends JobTestCase {

	@Test
	public void reportsTheNotesOfTheCachedKeys() throws Exception {
		// The operation and sale types get the same DHALTER as the header's DHTIPOPER and
		// DHTIPVENDA, so both the code and the date of each pair match.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (27101, 'PARCEIRO NAO IDENTIFICADO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, DESCROPER) VALUES (27101, DATE '2020-01-01', 'V', 'VENDA BMV')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA) VALUES (27101, DATE '2020-01-01', 'A VISTA BMV')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, CODUSU, TIPMOV, DTNEG)"
						+ " VALUES (27101, 55, 1, 27101, 27101, DATE '2020-01-01', 27101, DATE '2020-01-01', 0, 'V', TIMESTAMP '2026-03-04 10:20:30')");
		BMVCache.add("CAB", new BigDecimal(27101));
		// Key 27102 has no TGFCAB row, so only one nota is expected.
		BMVCache.add("CAB", new BigDecimal(27102));
		try {
			Element result = callXml("RegistrosNaoIdentifcadosSP.getRegistrosNaoIdentificadosCAB", "<serviceRequest><requestBody/></serviceRequest>").getChild("result");
			assertEquals(1, result.getChildren("nota").size());
			Element nota = result.getChild("nota");
			assertEquals("55", nota.getAttributeValue("nuDoc"));
			// The negotiation timestamp comes back as day-month-year with a 24-hour time.
			assertEquals("04-03-2026 10:20:30", nota.getAttributeValue("data"));
			assertEquals("PARCEIRO NAO IDENTIFICADO", nota.getAttributeValue("nomeParceiro"));
			assertEquals("A VISTA BMV", nota.getAttributeValue("tipoNegociacao"));
			assertEquals("27101", nota.getAttributeValue("codTop"));
			assertEquals("VENDA BMV", nota.getAttributeValue("top"));
			// SUP is the name expected for CODUSU 0.
			assertEquals("SUP", nota.getAttributeValue("nomeUsuario"));
		} finally {
			BMVCache.remove("CAB", new BigDecimal(27101));
			BMVCache.remove("CAB", new BigDecimal(27102));
			sql("DELETE FROM TGFCAB WHERE NUNOTA = 27101", "DELETE FROM TGFTPV WHERE CODTIPVENDA = 27101",
					"DELETE FROM TGFTOP WHERE CODTIPOPER = 27101", "DELETE FROM TGFPAR WHERE CODPARC = 27101");
		}
	}

	@Test
	public void reportsTheTitlesOfTheCachedKeys() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (27103, 'PARCEIRO DO TITULO')", "INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (27103, 'BOLETO BMV')",
				"INSERT INTO TGFFIN (NUFIN, NUMNOTA, RECDESP, DTNEG, CODPARC, CODTIPTIT, NUMCONTRATO, CODUSU) VALUES (27103, 56, -1, TIMESTAMP '2026-03-05 08:00:00', 27103, 27103, 9, 0)");
		BMVCache.add("FIN", new BigDecimal(27103));
		try {
			Element titulo = callXml("RegistrosNaoIdentifcadosSP.getRegistrosNaoIdentificadosFIN", "<serviceRequest><requestBody/></serviceRequest>").getChild("result")
					.getChild("financeiro");
			assertEquals("Despesa", titulo.getAttributeValue("receitaDespesa"));
			// Partner, title type and contract are joined with spaces and checked in one
			// assertion.
			assertEquals("PARCEIRO DO TITULO BOLETO BMV 9", titulo.getAttributeValue("nomeParceiro") + " " + titulo.getAttributeValue("tipoTitulo") + " "
					+ titulo.getAttributeValue("nuContrato"));
		} finally {
			BMVCache.remove("FIN", new BigDecimal(27103));
			sql("DELETE FROM TGFFIN WHERE NUFIN = 27103", "DELETE FROM TGFTIT WHERE CODTIPTIT = 27103", "DELETE FROM TGFPAR WHERE CODPARC = 27103");
		}
	}
}
