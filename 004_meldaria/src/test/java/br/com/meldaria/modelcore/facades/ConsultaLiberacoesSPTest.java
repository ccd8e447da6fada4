package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J3: the pending approval requests, their details and the items of the note behind one. */
public class ConsultaLiberacoesSPTest extends JobTestCase {

	@Test
	public void listsTheItemsOfTheRequestWithTheirNetUnitValue() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (301, 'PARAFUSO')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC) VALUES (301, 1, 301, 4, 25, 100, 10)");
		Element item = callXml("ConsultaLiberacoesSP.pesquisaSolicitacaoItens", "<item><NUCHAVE>301</NUCHAVE></item>")
				.getChild("itensNota").getChild("itemNota");
		assertEquals("301", item.getChildText("CODPROD"));
		assertEquals("PARAFUSO", item.getChildText("DESCRPROD"));
		assertEquals("22,50", item.getChildText("VLRUNITLIQ"));
	}

	@Test
	public void namesThePartnerAndTheCarrierByTheirPresentationField() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO) VALUES (302, 'LIBERADOR', 0, 1, 'S')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (302, 'CLIENTE TRES')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (303, 'TRANSPORTES TRES')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODPARCTRANSP, NUMNOTA) VALUES (302, 302, 303, 77)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, CODUSULIB, CODUSUSOLICIT, DHSOLICIT, VLRATUAL, VLRLIMITE)"
						+ " VALUES (302, 'TGFCAB', 3, 0, 0, 0, 302, 0, CURRENT_DATE, 600, 500)");
		try {
			Element detalhes = callXml("ConsultaLiberacoesSP.obterDetalhes", "<item><NUCHAVE>302</NUCHAVE><TABELA>TGFCAB</TABELA><EVENTO>3</EVENTO>"
					+ "<SEQUENCIA>0</SEQUENCIA><SEQCASCATA>0</SEQCASCATA><NUCLL>0</NUCLL></item>").getChild("detalhes");
			assertEquals("TRANSPORTES TRES", decode(detalhes.getChildText("NOMEPARCTRANSP")));
			System.setProperty("meldaria.user", "LIBERADOR");
			Element solicitacao = callXml("ConsultaLiberacoesSP.pesquisaSolicitacoes", "<x/>").getChild("registros").getChild("item");
			assertEquals("CLIENTE TRES", decode(solicitacao.getChildText("NOMEPARC")));
		} finally {
			System.clearProperty("meldaria.user");
			sql("DELETE FROM TSILIB WHERE NUCHAVE = 302", "DELETE FROM TGFCAB WHERE NUNOTA = 302", "DELETE FROM TGFPAR WHERE CODPARC IN (302, 303)",
					"DELETE FROM TSIUSU WHERE CODUSU = 302");
		}
	}

	private static String decode(String base64) {
		return new String(java.util.Base64.getDecoder().decode(base64), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
