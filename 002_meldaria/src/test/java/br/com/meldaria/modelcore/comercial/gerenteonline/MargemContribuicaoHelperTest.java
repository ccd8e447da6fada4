/*
 * Each test calls semeia to seed one sales note of 100 for company, partner, seller, product and
 * operation 14120. It then calls one VendasGOLSP service over February 2024, checks the totals,
 * and calls limpa in finally. semeia copies the current user-0 rows of the listed parameter keys
 * into the side table TSIPAR_MC141 and then forces those keys to zero. limpa deletes the seeded
 * rows and refills TSIPAR from that copy, so each semeia needs its limpa, and the side table must
 * not exist beforehand or the CREATE fails.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J141: the product ranking of the sales panels reads each product's margin, sale and profit from the notes; the
 * profile mix by economic group sums the notes of each group's partners; a product's sales are detailed by company.
 */
public class MargemContribuicaoHelperTest extends JobTestCase {

	/**
	 * Integer parameters that semeia sets to 0 with TIPO 'I'.
	 */
	private static final String[] PARAMETROS = { "com.gol.data.compra", "com.gol.data.venda", "com.gol.data.dev.compra", "com.gol.data.dev.venda",
			"com.gol.qtd.parceiros", "com.gol.qtd.produtos", "fin.apresenta.nome.ou.razao.social", "com.gol.qtd.marcas", "com.gol.qtd.grupos",
			"com.gol.qtd.vendedores", "com.gol.qtd.perfis", "com.gol.tem.comissao", "com.tipo.custo", "com.gol.tipo.custo.fixo", "com.gol.comissao",
			"com.gol.rateio", "com.gol.data.margem", "com.gol.denominador.calculo.pme", "com.gol.periodo.estoque.medio",
			"com.gol.faturamento.personalizado" };

	/**
	 * Decimal parameters that semeia sets to 0 with TIPO 'F' in NUMDEC.
	 */
	private static final String[] PARAMETROS_DECIMAIS = { "com.custo.fixo", "com.per.comissao" };

	@Test
	public void ranksTheProductsBySaleAndProfit() throws Exception {
		String chaves = semeia();
		try {
			org.jdom.Element body = callXml("VendasGOLSP.getRankingProdutos",
					"<vendas PERIODO.INI=\"01/02/2024\" PERIODO.FIN=\"29/02/2024\" TIPO=\"PRODUTO\"/>");
			// The sale of 100 less the two units' replacement cost of 30 each leaves a profit of 40.
			assertEquals("100.0", body.getAttributeValue("totalFaturamento"));
			assertEquals("40.0", body.getAttributeValue("totalLucro"));
		} finally {
			limpa(chaves);
		}
	}

	@Test
	public void sumsTheProfileMixByEconomicGroup() throws Exception {
		String chaves = semeia();
		try {
			// Adds partner 14121 as the group head and links the seeded partner 14120 to it as an
			// active client. The finally block removes 14121 before limpa removes 14120.
			sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (14121, 'GRUPO ACME', 'GRUPO ACME LTDA')",
					"UPDATE TGFPAR SET CODPARCGRUECONOMICO = 14121, ATIVO = 'S', CLIENTE = 'S' WHERE CODPARC = 14120");
			org.jdom.Element grupo = callXml("VendasGOLSP.getDesempenhoProdutosComprasVendas",
					"<config PERIODO.INI=\"01/02/2024\" PERIODO.FIN=\"29/02/2024\" TIPO=\"GRUPO_ECONOMICO\" IS_PERFIL_MIX=\"true\"/>").getChild("entity");
			assertEquals("14121", grupo.getAttributeValue("CODIGO"));
			assertEquals("GRUPO ACME", grupo.getAttributeValue("DESCRICAO"));
			// The note's 100, made by partner 14120, is summed under its group 14121.
			assertEquals(100, Double.parseDouble(grupo.getAttributeValue("VALORVENDA")), 0.001);
		} finally {
			sql("DELETE FROM TGFPAR WHERE CODPARC = 14121");
			limpa(chaves);
		}
	}

	/** A product's sales detailed by company join each note's company. */
	@Test
	public void detailsAProductsSalesByCompany() throws Exception {
		String chaves = semeia();
		try {
			// Gives company 14120, which owns the note, the name that the detail row reports.
			sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (14120, 'FILIAL')");
			org.jdom.Element empresa = callXml("VendasGOLSP.getDesempenhoProdutosComprasVendasDetalhes", "<config PERIODO.INI=\"01/02/2024\" PERIODO.FIN=\"29/02/2024\""
					+ " FILTER_VENDAS=\"PRODUTO\" FILTER_VENDAS_VALUE=\"14120\" FILTER_VENDAS_DETALHES=\"EMPRESA\"/>").getChild("entity");
			assertEquals("FILIAL", empresa.getAttributeValue("DESCRICAO"));
			assertEquals(100, Double.parseDouble(empresa.getAttributeValue("VALORVENDA")), 0.001);
		} finally {
			sql("DELETE FROM TSIEMP WHERE CODEMP = 14120");
			limpa(chaves);
		}
	}

	private static String semeia() throws Exception {
		StringBuilder chaves = new StringBuilder();
		for (String parametro : PARAMETROS) {
			// Builds the quoted IN list: the first key gets no leading comma, the rest get ", ".
			// The decimal loop always adds one because PARAMETROS is not empty.
			chaves.append(chaves.length() == 0 ? "'" : ", '").append(parametro).append("'");
		}
		for (String parametro : PARAMETROS_DECIMAIS) {
			chaves.append(", '").append(parametro).append("'");
		}
		// The copy is taken before the MERGEs below overwrite the values.
		sql("CREATE TABLE TSIPAR_MC141 AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")");
		for (String parametro : PARAMETROS) {
			// MERGE keyed on CHAVE and CODUSU updates an existing row or inserts a new one.
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('" + parametro + "', 0, 'I', 0)");
		}
		for (String parametro : PARAMETROS_DECIMAIS) {
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('" + parametro + "', 0, 'F', 0)");
		}
		// The note dated 10 Feb 2024 with status 'L' holds one item of 2 units at 50, totalling
		// 100. The product's cost row dated 1 Jan 2024 carries 30 in each cost column.
		sql("INSERT INTO TGFEMP (CODEMP, ICMSGERENCIA) SELECT 14120, 'N' FROM DUAL",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, GOLSINAL, GOLDEV, BONIFICACAO) VALUES (14120, DATE '2020-01-01', 'VENDA', 'V', -1, 1, 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, SUBTIPOVENDA) VALUES (14120, DATE '2020-01-01', 'A VISTA', 1)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODGER) VALUES (14120, 'JOAO', 0)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (14120, 'CLIENTE', 'CLIENTE LTDA')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (14120, 'PARAFUSO', 'ACME')",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CONTROLE, CODLOCAL, DTATUAL, CUSGER, CUSREP, CUSMED, CUSSEMICM) VALUES (14120, 14120, ' ', 0, DATE '2024-01-01', 30, 30, 30, 30)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODVEND, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, DTNEG, STATUSNOTA, TIPMOV, VLRNOTA, VLRDESTAQUE, VLRJURO, VLRDESCTOT, VLRFRETE, ICMSFRETE, VLRICMS) "
						+ "VALUES (14120, 1, 14120, 14120, 14120, 14120, DATE '2020-01-01', 14120, DATE '2020-01-01', DATE '2024-02-10', 'L', 'V', 100, 0, 0, 0, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODEMP, CONTROLE, CODLOCALORIG, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, VLRREPRED, VLRICMS, USOPROD) "
						+ "VALUES (14120, 1, 14120, 14120, ' ', 0, 2, 50, 100, 0, 0, 0, 0, 0, 'R')");
		// Returns the key list so limpa deletes and restores exactly the same keys.
		return chaves.toString();
	}

	private static void limpa(String chaves) throws Exception {
		// Deleting the keys and then copying back the snapshot leaves any key that had no row
		// before semeia absent again.
		sql("DELETE FROM TGFITE WHERE NUNOTA = 14120", "DELETE FROM TGFCAB WHERE NUNOTA = 14120", "DELETE FROM TGFCUS WHERE CODPROD = 14120",
					"DELETE FROM TGFPRO WHERE CODPROD = 14120", "DELETE FROM TGFPAR WHERE CODPARC = 14120", "DELETE FROM TGFVEN WHERE CODVEND = 14120",
					"DELETE FROM TGFTPV WHERE CODTIPVENDA = 14120", "DELETE FROM TGFTOP WHERE CODTIPOPER = 14120", "DELETE FROM TGFEMP WHERE CODEMP = 14120",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")", "INSERT INTO TSIPAR SELECT * FROM TSIPAR_MC141", "DROP TABLE TSIPAR_MC141");
	}
}
