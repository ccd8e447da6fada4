/*
 * Calls ProdutoSP services with XML requests and checks either their answer or the text of their
 * failure as returned by failXml. The EAN-13 and GTIN calls stop at the application profile, so
 * their error text is checked. The numbering test rewrites the EAN13 parameter between calls to
 * reach each refusal, while the brand, token and grade tests check the rows written or the XML
 * read. Rows use codes in the 75xx range and are mostly removed in finally blocks.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J75: a product's EAN-13 barcode is the numbering prefix, the product code and the check digit; each save of a product
 * or a stock row ends at the application profile that their listeners consult (the licensed checkout).
 */
public class ProdutoSPTest extends JobTestCase {

	@Test
	public void writingTheProductBarcodeEndsAtTheApplicationProfile() throws Exception {
		// EAN13 keeps the prefix in NUMDEC, here seven digits, and a counter in INTEIRO; the
		// product route accepts -1, while the stock route refuses it in the refusal test.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('EAN13', 0, 'N', 7891234, -1)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7501, 'GRAMPEADOR')");
		try {
			String erro = failXml("ProdutoSP.calculaEAN13Prod", "<params><param codProd=\"7501\"/></params>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFPRO WHERE CODPROD = 7501", "DELETE FROM TSIPAR WHERE CHAVE = 'EAN13'");
		}
	}

	@Test
	public void writingABarcodeOnTheStockRowsEndsAtTheApplicationProfile() throws Exception {
		// INTEIRO is 0 because the stock route refuses a negative counter.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('EAN13', 0, 'N', 7891234, 0)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7502, 'CLIPS')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO) VALUES (1, 7502, 1, ' ', 0, 'P')");
		try {
			String erro = failXml("ProdutoSP.calculaEAN13Est", "<param somenteSem=\"S\" codProd=\"7502\"/>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFEST WHERE CODPROD = 7502", "DELETE FROM TGFPRO WHERE CODPROD = 7502", "DELETE FROM TSIPAR WHERE CHAVE = 'EAN13'");
		}
	}

	/** Without the EAN-13 numbering setting, with a prefix of the wrong length, or with a stock row and no counter, no barcode is made. */
	@Test
	public void refusesAMissingOrWrongNumberingSetting() throws Exception {
		// The parameter is deleted first so that the first call finds no EAN13 setting.
		sql("DELETE FROM TSIPAR WHERE CHAVE = 'EAN13'", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7504, 'LAPIS')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO) VALUES (1, 7504, 1, ' ', 0, 'P')");
		try {
			assertTrue(failXml("ProdutoSP.calculaEAN13Prod", "<params><param codProd=\"7504\"/></params>").contains("Parâmetro 'EAN13' não encontrado"));
			// 789123 has six digits, one below the range of seven to ten that the message names.
			sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC, INTEIRO) VALUES ('EAN13', 0, 'N', 789123, 0)");
			assertTrue(failXml("ProdutoSP.calculaEAN13Prod", "<params><param codProd=\"7504\"/></params>").contains("entre 7 e 10 dígitos"));
			// A valid prefix with INTEIRO -1 reached the profile on the product route in the first
			// test, but here the stock route refuses it.
			sql("UPDATE TSIPAR SET NUMDEC = 7891234, INTEIRO = -1 WHERE CHAVE = 'EAN13'");
			assertTrue(failXml("ProdutoSP.calculaEAN13Est", "<param somenteSem=\"S\" codProd=\"7504\"/>").contains("maior ou igual a zero"));
		} finally {
			sql("DELETE FROM TGFEST WHERE CODPROD = 7504", "DELETE FROM TGFPRO WHERE CODPROD = 7504", "DELETE FROM TSIPAR WHERE CHAVE = 'EAN13'");
			// The parameter caches are cleared once the row is gone, so no EAN13 value read here
			// carries over to later tests.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void markingAProductWhoseGtinIsWrongEndsAtTheApplicationProfile() throws Exception {
		// 7891234075018 breaks the EAN-13 rule: weighting its first twelve digits 1 and 3
		// alternately sums to 83, which gives check digit 7, yet the code ends in 8.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, TIPGTINNFE, REFERENCIA) VALUES (7503, 'COLA', 2, '7891234075018')");
		try {
			String erro = failXml("ProdutoSP.validaCodigoBarraGTIN", "<params><param codProd=\"7503\"/></params>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFPRO WHERE CODPROD = 7503");
		}
	}

	/** A brand typed on products and not yet registered gets the next brand code, which its products then carry; a registered one is left alone. */
	@Test
	public void registersTheProductsNewBrands() throws Exception {
		// MARCA VELHA is already registered as 7590; product 7591 types the new brand and product
		// 7592 the registered one.
		sql("INSERT INTO TGFMAR (CODIGO, DESCRICAO) VALUES (7590, 'MARCA VELHA')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (7591, 'PARAFUSO', 'MARCA NOVA')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (7592, 'PORCA', 'MARCA VELHA')");
		callXml("ProdutoSP.atualizaCadastroMarcas", "<x/>");
		Object codigo = value("SELECT CODIGO FROM TGFMAR WHERE DESCRICAO = 'MARCA NOVA'");
		// The new code only has to exceed 7590, the highest code inserted here.
		assertTrue(((Number) codigo).intValue() > 7590);
		assertEquals(codigo, value("SELECT CODMARCA FROM TGFPRO WHERE CODPROD = 7591"));
		assertEquals(null, value("SELECT CODMARCA FROM TGFPRO WHERE CODPROD = 7592"));
		sql("DELETE FROM TGFPRO WHERE CODPROD IN (7591, 7592)", "DELETE FROM TGFMAR WHERE DESCRICAO IN ('MARCA NOVA', 'MARCA VELHA')");
	}

	/** Saving the token configuration queues every product for tokenization when its columns change, not when a column is only dropped. */
	@Test
	public void queuesTheProductsForTokenizationWhenTheTokenColumnsChange() throws Exception {
		// The three token tables are copied to _7521 backups and emptied, so counts and stored
		// columns reflect only this test; the finally block copies them back and drops the copies.
		String[] tabelas = { "TGFTOKCFG", "TGFTOKCAM", "TGFATUTOK" };
		for (String tabela : tabelas) {
			sql("CREATE TABLE " + tabela + "_7521 AS SELECT * FROM " + tabela, "DELETE FROM " + tabela);
		}
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7521, 'PARAFUSO')");
		String config = "<config><ligado>true</ligado><colunasSelecionadas><coluna entityPath=\"Produto\" name=\"DESCRPROD\"/>%s</colunasSelecionadas></config>";
		try {
			callXml("ProdutoSP.saveConfigToken", String.format(config, ""));
			// The first save, with DESCRPROD alone over empty tables, queues nothing for product
			// 7521.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFATUTOK WHERE CODPROD = 7521")).intValue());
			callXml("ProdutoSP.saveConfigToken", String.format(config, "<coluna entityPath=\"Produto\" name=\"REFERENCIA\"/>"));
			// Adding REFERENCIA changes the columns, so the product is queued once.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFATUTOK WHERE CODPROD = 7521")).intValue());
			// Each column is stored under configuration 0 with a relevance; listed by name,
			// DESCRPROD has 99999 and REFERENCIA 49999.
			assertEquals("DESCRPROD:99999,REFERENCIA:49999", value("SELECT LISTAGG(CAMPO || ':' || RELEVANCIA, ',') WITHIN GROUP (ORDER BY CAMPO) FROM TGFTOKCAM WHERE CODCFG = 0"));
		} finally {
			sql("DELETE FROM TGFPRO WHERE CODPROD = 7521");
			for (String tabela : tabelas) {
				sql("DELETE FROM " + tabela, "INSERT INTO " + tabela + " SELECT * FROM " + tabela + "_7521", "DROP TABLE " + tabela + "_7521");
			}
		}
	}

	/** A product's grade lists its dimensions, by kind descending, each with its variations in order; a grade of one dimension is invalid. */
	@Test
	public void readsAProductsGradeAndChecksItsDimensions() throws Exception {
		// Grade 7531 has COR of kind C and TAMANHO of kind L, whose variations are inserted as M
		// (IDVCL 2) before P (IDVCL 1); grade 7532 has COR alone.
		sql("INSERT INTO TGFGRD (IDGRADE, NOMGRD) VALUES (7531, 'ROUPAS')", "INSERT INTO TGFGRD (IDGRADE, NOMGRD) VALUES (7532, 'CORES')",
				"INSERT INTO TGFDIMGRADE (IDGRADE, IDATB, NOMEATB, TIPO) VALUES (7531, 1, 'COR', 'C')", "INSERT INTO TGFDIMGRADE (IDGRADE, IDATB, NOMEATB, TIPO) VALUES (7531, 2, 'TAMANHO', 'L')",
				"INSERT INTO TGFDIMGRADE (IDGRADE, IDATB, NOMEATB, TIPO) VALUES (7532, 1, 'COR', 'L')",
				"INSERT INTO TGFVARGRADE (IDGRADE, IDATB, IDVCL, NOMVAR) VALUES (7531, 1, 1, 'AZUL')", "INSERT INTO TGFVARGRADE (IDGRADE, IDATB, IDVCL, NOMVAR) VALUES (7531, 2, 2, 'M')",
				"INSERT INTO TGFVARGRADE (IDGRADE, IDATB, IDVCL, NOMVAR) VALUES (7531, 2, 1, 'P')", "INSERT INTO TGFVARGRADE (IDGRADE, IDATB, IDVCL, NOMVAR) VALUES (7532, 1, 1, 'AZUL')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, IDGRADE) VALUES (7531, 'CAMISA', 7531)");
		try {
			org.jdom.Element grade = callXml("ProdutoSP.getGradeProduto", "<criterio CODPROD=\"7531\"/>").getChild("grade");
			StringBuilder lida = new StringBuilder(grade.getChildText("gradeInvalida"));
			for (Object dimensao : grade.getChildren("dimensoes")) {
				lida.append(' ').append(((org.jdom.Element) dimensao).getChildText("nome"));
				for (Object variacao : ((org.jdom.Element) dimensao).getChildren("variacoes")) {
					lida.append(' ').append(((org.jdom.Element) variacao).getChildText("nome"));
				}
			}
			// Trace: gradeInvalida is false, then TAMANHO comes before COR because L sorts above C
			// descending, then P (IDVCL 1) comes before M (IDVCL 2), against the insertion order.
			assertEquals("false TAMANHO P M COR AZUL", lida.toString());
			// Grade 7532 is read by IDGRADE with no product, and its single dimension marks it
			// invalid.
			assertEquals("true", callXml("ProdutoSP.getGradePreVisualizacao", "<criterio IDGRADE=\"7532\"/>").getChild("grade").getChildText("gradeInvalida"));
		} finally {
			// Rows go children first: the product, then the variations, the dimensions and the
			// grade.
			sql("DELETE FROM TGFPRO WHERE CODPROD = 7531", "DELETE FROM TGFVARGRADE WHERE IDGRADE IN (7531, 7532)", "DELETE FROM TGFDIMGRADE WHERE IDGRADE IN (7531, 7532)",
					"DELETE FROM TGFGRD WHERE IDGRADE IN (7531, 7532)");
		}
	}
}
