package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J75: a product's EAN-13 barcode is the numbering prefix, the product code and the check digit. */
public class ProdutoSPTest extends JobTestCase {

	@Test
	public void writesTheProductBarcodeFromThePrefixAndTheProductCode() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('EAN13', 0, 'N', 7891234, -1)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7501, 'GRAMPEADOR')");
		callXml("ProdutoSP.calculaEAN13Prod", "<params><param codProd=\"7501\"/></params>");
		assertEquals("7891234075017", value("SELECT REFERENCIA FROM TGFPRO WHERE CODPROD = 7501"));
		// the product is a monitored table: the change is audited once its transaction commits (by a queued task)
		String auditoria = "SELECT CONTEUDO FROM REGISTROMODIFICACOES WHERE NOMECAT LIKE '%TGFPRO - Produto' AND CHAVE = '7501' AND TIPO = 'U'";
		for (int i = 0; i < 100 && value(auditoria) == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(String.valueOf(value(auditoria)), String.valueOf(value(auditoria)).contains("\"newValue\":\"7891234075017\""));
		sql("DELETE FROM REGISTROMODIFICACOES WHERE NOMECAT LIKE '%TGFPRO - Produto' AND CHAVE = '7501'");
	}

	@Test
	public void writesABarcodeOnlyOnTheStockRowsThatHaveNone() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('EAN13', 0, 'N', 7891234, 0)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7502, 'CLIPS')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO) VALUES (1, 7502, 1, ' ', 0, 'P')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, CODBARRA) VALUES (1, 7502, 2, ' ', 0, 'P', '123')");
		callXml("ProdutoSP.calculaEAN13Est", "<param somenteSem=\"S\" codProd=\"7502\"/>");
		assertEquals("7891234000019", value("SELECT CODBARRA FROM TGFEST WHERE CODPROD = 7502 AND CODLOCAL = 1"));
		assertEquals("123", value("SELECT CODBARRA FROM TGFEST WHERE CODPROD = 7502 AND CODLOCAL = 2"));
		sql("DELETE FROM TGFEST WHERE CODPROD = 7502", "DELETE FROM TGFPRO WHERE CODPROD = 7502", "DELETE FROM TSIPAR WHERE CHAVE = 'EAN13'");
	}

	@Test
	public void marksTheProductsWhoseGtinIsWrong() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, TIPGTINNFE, REFERENCIA) VALUES (7503, 'COLA', 2, '7891234075018')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, TIPGTINNFE, REFERENCIA) VALUES (7504, 'FITA', 2, '7891234075017')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, TIPGTINNFE) VALUES (7505, 'TESOURA', 3)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, CODBARRA) VALUES (1, 7505, 1, ' ', 0, 'P', '12345')");
		assertEquals("2", callXml("ProdutoSP.validaCodigoBarraGTIN", "<params><param codProd=\"7503\"/><param codProd=\"7504\"/><param codProd=\"7505\"/></params>")
				.getAttributeValue("QTDERRO"));
		assertEquals("R", value("SELECT SELECIONADO FROM TGFPRO WHERE CODPROD = 7503"));
		assertEquals(null, value("SELECT SELECIONADO FROM TGFPRO WHERE CODPROD = 7504"));
		assertEquals("E", value("SELECT SELECIONADO FROM TGFPRO WHERE CODPROD = 7505"));
		sql("DELETE FROM TGFEST WHERE CODPROD = 7505", "DELETE FROM TGFPRO WHERE CODPROD IN (7503, 7504, 7505)");
	}

	/** A brand typed on products and not yet registered gets the next brand code, which its products then carry; a registered one is left alone. */
	@Test
	public void registersTheProductsNewBrands() throws Exception {
		sql("INSERT INTO TGFMAR (CODIGO, DESCRICAO) VALUES (7590, 'MARCA VELHA')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (7591, 'PARAFUSO', 'MARCA NOVA')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (7592, 'PORCA', 'MARCA VELHA')");
		callXml("ProdutoSP.atualizaCadastroMarcas", "<x/>");
		Object codigo = value("SELECT CODIGO FROM TGFMAR WHERE DESCRICAO = 'MARCA NOVA'");
		assertTrue(((Number) codigo).intValue() > 7590);
		assertEquals(codigo, value("SELECT CODMARCA FROM TGFPRO WHERE CODPROD = 7591"));
		assertEquals(null, value("SELECT CODMARCA FROM TGFPRO WHERE CODPROD = 7592"));
		sql("DELETE FROM TGFPRO WHERE CODPROD IN (7591, 7592)", "DELETE FROM TGFMAR WHERE DESCRICAO IN ('MARCA NOVA', 'MARCA VELHA')");
	}

	/** Saving the token configuration queues every product for tokenization when its columns change, not when a column is only dropped. */
	@Test
	public void queuesTheProductsForTokenizationWhenTheTokenColumnsChange() throws Exception {
		String[] tabelas = { "TGFTOKCFG", "TGFTOKCAM", "TGFATUTOK" };
		for (String tabela : tabelas) {
			sql("CREATE TABLE " + tabela + "_7521 AS SELECT * FROM " + tabela, "DELETE FROM " + tabela);
		}
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7521, 'PARAFUSO')");
		String config = "<config><ligado>true</ligado><colunasSelecionadas><coluna entityPath=\"Produto\" name=\"DESCRPROD\"/>%s</colunasSelecionadas></config>";
		try {
			callXml("ProdutoSP.saveConfigToken", String.format(config, ""));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFATUTOK WHERE CODPROD = 7521")).intValue());
			callXml("ProdutoSP.saveConfigToken", String.format(config, "<coluna entityPath=\"Produto\" name=\"REFERENCIA\"/>"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFATUTOK WHERE CODPROD = 7521")).intValue());
			assertEquals("DESCRPROD:99999,REFERENCIA:49999", value("SELECT LISTAGG(CAMPO || ':' || RELEVANCIA, ',') WITHIN GROUP (ORDER BY CAMPO) FROM TGFTOKCAM WHERE CODCFG = 0"));
		} finally {
			sql("DELETE FROM TGFPRO WHERE CODPROD = 7521");
			for (String tabela : tabelas) {
				sql("DELETE FROM " + tabela, "INSERT INTO " + tabela + " SELECT * FROM " + tabela + "_7521", "DROP TABLE " + tabela + "_7521");
			}
		}
	}
}
