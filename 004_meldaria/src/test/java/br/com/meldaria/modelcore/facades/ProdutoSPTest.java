package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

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
	}
}
