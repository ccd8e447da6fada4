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
}
