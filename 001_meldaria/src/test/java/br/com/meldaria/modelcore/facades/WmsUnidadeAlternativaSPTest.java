package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J80: an alternative unit with no stock and no open task takes its new quantity and barcode; its history keeps the former ones. */
public class WmsUnidadeAlternativaSPTest extends JobTestCase {

	@Test
	public void changesTheQuantityAndBarcodeOfTheUnit() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (8001, 'SABAO EM PO')",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, QUANTIDADE, CODBARRA) VALUES (8001, 'CX', 'L1', 12, '17891234000001')");
		callXml("WmsUnidadeAlternativaSP.alteraUnidadeAlternativa", "<UNIDADEALTERNATIVA><CODPROD>8001</CODPROD><CODVOL>CX</CODVOL><CONTROLE>L1</CONTROLE>"
				+ "<QUANTIDADE>24</QUANTIDADE><QUANTIDADEANTERIOR>12</QUANTIDADEANTERIOR><CODIGOBARRAS>17891234000018</CODIGOBARRAS>"
				+ "<ALTERARCODBARRAS>S</ALTERARCODBARRAS></UNIDADEALTERNATIVA>");
		assertEquals("24:17891234000018", value("SELECT CAST(QUANTIDADE AS INT) || ':' || CODBARRA FROM TGFVOA WHERE CODPROD = 8001 AND CODVOL = 'CX'"));
		assertEquals("12:17891234000001", value("SELECT CAST(QUANTIDADE AS INT) || ':' || CODBARRA FROM HISTORICOUNIDADEALTERNATIVA WHERE CODPROD = 8001"));
		sql("DELETE FROM HISTORICOUNIDADEALTERNATIVA WHERE CODPROD = 8001", "DELETE FROM TGFVOA WHERE CODPROD = 8001", "DELETE FROM TGFPRO WHERE CODPROD = 8001");
	}
}
