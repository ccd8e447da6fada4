/*
 * Calls the approval request query service on notes and requests the tests create themselves, each
 * keyed by a NUCHAVE from 301 to 305, and reads the XML replies. Which requests are listed depends
 * on the current user, set through the meldaria.user system property and cleared in finally.
 * Partner names come back Base64-encoded and are decoded as ISO-8859-1. The profitability test
 * replaces many TSIPAR entries with fixed values and restores the originals from a backup table.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J3: the pending approval requests, their details, the items of the note behind one and the note's summed profitability. */
public class ConsultaLiberacoesSPTest extends JobTestCase {

	@Test
	public void listsTheItemsOfTheRequestWithTheirNetUnitValue() throws Exception {
		// One item has 4 units at 25, a total of 100 and a discount of 10, so the net unit value
		// is (100 - 10) / 4 = 22.50, shown with a comma as decimal mark.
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
		// Request 302 points at note 302, whose partner is 302 and whose carrier is 303. User 302,
		// LIBERADOR, is the one who must release it.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO) VALUES (302, 'LIBERADOR', 0, 1, 'S')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (302, 'CLIENTE TRES')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (303, 'TRANSPORTES TRES')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODPARCTRANSP, NUMNOTA) VALUES (302, 302, 303, 77)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, CODUSULIB, CODUSUSOLICIT, DHSOLICIT, VLRATUAL, VLRLIMITE)"
						+ " VALUES (302, 'TGFCAB', 3, 0, 0, 0, 302, 0, CURRENT_DATE, 600, 500)");
		try {
			Element detalhes = callXml("ConsultaLiberacoesSP.obterDetalhes", "<item><NUCHAVE>302</NUCHAVE><TABELA>TGFCAB</TABELA><EVENTO>3</EVENTO>"
					+ "<SEQUENCIA>0</SEQUENCIA><SEQCASCATA>0</SEQCASCATA><NUCLL>0</NUCLL></item>").getChild("detalhes");
			// Names in the details come back Base64-encoded, hence decode.
			assertEquals("TRANSPORTES TRES", decode(detalhes.getChildText("NOMEPARCTRANSP")));
			// While the property is unset, the current user is ZERO, who may not release limits,
			// so the listing fails.
			assertEquals("O usu\u00e1rio ZERO n\u00e3o pode liberar limites.", failXml("ConsultaLiberacoesSP.pesquisaSolicitacoes", "<x/>"));
			// Switching the user to LIBERADOR, the request's releaser, makes the request appear.
			System.setProperty("meldaria.user", "LIBERADOR");
			Element solicitacao = callXml("ConsultaLiberacoesSP.pesquisaSolicitacoes", "<x/>").getChild("registros").getChild("item");
			assertEquals("CLIENTE TRES", decode(solicitacao.getChildText("NOMEPARC")));
		} finally {
			System.clearProperty("meldaria.user");
			sql("DELETE FROM TSILIB WHERE NUCHAVE = 302", "DELETE FROM TGFCAB WHERE NUNOTA = 302", "DELETE FROM TGFPAR WHERE CODPARC IN (302, 303)",
					"DELETE FROM TSIUSU WHERE CODUSU = 302");
		}
	}

	@Test
	public void aSubstituteSeesTheRequestWithHowFarAPercentageLimitIsPassed() throws Exception {
		// User 306 substitutes user 305 from yesterday to tomorrow, and 305 has a percentage limit
		// of 10 for event 3.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO) VALUES (305, 'LIBERADOR5', 0, 1, 'S')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO) VALUES (306, 'SUPLENTE6', 0, 1, 'S')",
				"INSERT INTO TSISUPL (CODUSU, CODUSUSUPL, DTINICIO, DTFIM) VALUES (305, 306, CURRENT_DATE - 1, CURRENT_DATE + 1)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (305, 0, 3, 'P', 10)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, CODUSULIB, CODUSUSOLICIT, DHSOLICIT, VLRATUAL, VLRLIMITE, PERCLIMITE)"
						+ " VALUES (305, 'TGFCAB', 3, 0, 0, 0, 305, 0, CURRENT_DATE, 600, 500, 10)");
		try {
			System.setProperty("meldaria.user", "SUPLENTE6");
			// no total kept: 500 being 10% makes it 5000, and 600 passes the limit by 2% of it
			Element solicitacao = callXml("ConsultaLiberacoesSP.pesquisaSolicitacoes", "<x/>").getChild("registros").getChild("item");
			assertEquals("305", solicitacao.getChildText("NUCHAVE"));
			// 500 at 10% gives a base of 5000. The current value of 600 passes the 500 limit by
			// 100, and 100 of 5000 is 2.00.
			assertEquals("2.00", solicitacao.getChildText("PERCATUAL"));
		} finally {
			System.clearProperty("meldaria.user");
			sql("DELETE FROM TSILIB WHERE NUCHAVE = 305", "DELETE FROM TSILIM WHERE CODUSU = 305", "DELETE FROM TSISUPL WHERE CODUSU = 305",
					"DELETE FROM TSIUSU WHERE CODUSU IN (305, 306)");
		}
	}

	/**
	 * ISO-8859-1 maps each decoded byte to exactly one character.
	 */
	private static String decode(String base64) {
		return new String(java.util.Base64.getDecoder().decode(base64), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
	@Test
	public void sumsTheProfitabilityOfTheNoteBehindTheRequest() throws Exception {
		// Each of these keys is set as an integer parameter with value 0 for user 0, so the
		// profitability calculation does not depend on whatever values the database held.
		String[] inteiros = { "com.gol.data.compra", "com.gol.data.venda", "com.gol.data.dev.compra", "com.gol.data.dev.venda", "com.gol.qtd.parceiros",
				"com.gol.qtd.produtos", "fin.apresenta.nome.ou.razao.social", "com.gol.qtd.marcas", "com.gol.qtd.grupos", "com.gol.qtd.vendedores",
				"com.gol.qtd.perfis", "com.gol.tem.comissao", "com.tipo.custo", "com.gol.tipo.custo.fixo", "com.gol.comissao", "com.gol.rateio",
				"com.gol.data.margem", "com.gol.denominador.calculo.pme", "com.gol.periodo.estoque.medio", "com.gol.faturamento.personalizado" };
		// Quoted list of all the keys, the integer ones plus the two float ones, used in the
		// backup, delete and restore statements.
		String chaves = "'" + String.join("', '", inteiros) + "', 'com.custo.fixo', 'com.per.comissao'";
		// The existing rows are copied to TSIPAR_LIB304 before they are deleted, so finally can
		// put them back and drop the copy.
		sql("CREATE TABLE TSIPAR_LIB304 AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")",
				"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('com.custo.fixo', 0, 'F', 0)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('com.per.comissao', 0, 'F', 0)");
		for (String chave : inteiros) {
			sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('" + chave + "', 0, 'I', 0)");
		}
		// Cleared after the parameter inserts so the service reads the new zero values.
		ParameterManagerFactory.getInstance().clearAllCaches();
		// Sets up company 304 with a variable cost of 10%, a sale operation and a product with a
		// managerial cost of 30. Note 304 is worth 100, made of two units at 50.
		sql("INSERT INTO TGFEMP (CODEMP, ICMSGERENCIA) VALUES (304, 'N')",
				"INSERT INTO TGFCGM (CODEMP, DTREF, PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR) VALUES (304, DATE '2024-01-01', 0, 0, 0, 10)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, GOLSINAL, GOLDEV, BONIFICACAO) VALUES (304, DATE '2020-01-01', 'VENDA', 'V', -1, 1, 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, SUBTIPOVENDA) VALUES (304, DATE '2020-01-01', 'A VISTA', 1)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODGER) VALUES (304, 'JOAO', 0)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (304, 'CLIENTE')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (304, 'PARAFUSO', 'ACME')",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CONTROLE, CODLOCAL, DTATUAL, CUSGER, CUSREP, CUSMED, CUSSEMICM) VALUES (304, 304, ' ', 0, DATE '2024-01-01', 30, 30, 30, 30)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODVEND, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, DTNEG, STATUSNOTA, TIPMOV, VLRNOTA,"
						+ " VLRDESTAQUE, VLRJURO, VLRDESCTOT, VLRFRETE, ICMSFRETE, VLRICMS) VALUES (304, 1, 304, 304, 304, 304, DATE '2020-01-01', 304, DATE '2020-01-01',"
						+ " DATE '2024-02-10', 'L', 'V', 100, 0, 0, 0, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODEMP, CONTROLE, CODLOCALORIG, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, VLRREPRED, VLRICMS,"
						+ " USOPROD) VALUES (304, 1, 304, 304, ' ', 0, 2, 50, 100, 0, 0, 0, 0, 0, 'R')");
		try {
			// the sale of 100 less two units at the managerial cost of 30 and 10% of variable cost leaves 30
			Element rentabilidade = callXml("ConsultaLiberacoesSP.consultaRentabilidadeTotal", "<item><NUCHAVE>304</NUCHAVE></item>").getChild("rentabilidade");
			assertEquals("100.00", rentabilidade.getChildText("somaFaturamento"));
			// Cost of goods is two units at 30, or 60. The variable expense is 10% of the 100
			// invoiced, or 10. That leaves a profit of 100 - 60 - 10 = 30.
			assertEquals("60.00", rentabilidade.getChildText("somaCustoMercadoriaVendida"));
			assertEquals("10.00", rentabilidade.getChildText("somaGastoVariavel"));
			assertEquals("30.00", rentabilidade.getChildText("somaLucro"));
		} finally {
			// Deletes the items before their note and the note before the rows it refers to.
			// TSIPAR is then restored from the backup, which is dropped, and the caches are
			// cleared again.
			sql("DELETE FROM TGFITE WHERE NUNOTA = 304", "DELETE FROM TGFCAB WHERE NUNOTA = 304", "DELETE FROM TGFCUS WHERE CODPROD = 304",
					"DELETE FROM TGFPRO WHERE CODPROD = 304", "DELETE FROM TGFPAR WHERE CODPARC = 304", "DELETE FROM TGFVEN WHERE CODVEND = 304",
					"DELETE FROM TGFTPV WHERE CODTIPVENDA = 304", "DELETE FROM TGFTOP WHERE CODTIPOPER = 304", "DELETE FROM TGFCGM WHERE CODEMP = 304",
					"DELETE FROM TGFEMP WHERE CODEMP = 304", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")",
					"INSERT INTO TSIPAR SELECT * FROM TSIPAR_LIB304", "DROP TABLE TSIPAR_LIB304");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
