package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J80: changing an alternative unit ends at the application profile (the unit's save asks whether the checkout is installed); the wizard's counts. */
public class WmsUnidadeAlternativaSPTest extends JobTestCase {

	/** A unit with stock in a blocked address is first turned into the product's unit there, and the quantity asked is given to an open
	 * transfer task; the unit's own save then asks whether the checkout is installed, which opens the application profile: the change
	 * ends there. */
	@Test
	public void changingAUnitWithStockEndsAtTheApplicationProfile() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (8011, 'DETERGENTE', 'UN')", "INSERT INTO TGFEMP (CODEMP) VALUES (8011)",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, QUANTIDADE, CODBARRA, MULTIPVLR) VALUES (8011, 'CX', 'L1', 24, '17891234000025', 1)",
				"INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND, BLOQUEADO) VALUES (8011, '80.11', 'RUA A', 'S')", "INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND) VALUES (8012, '80.12', 'RUA B')",
				"INSERT INTO TGWEST (CODEMP, CODLOCAL, CODEND, CODPROD, CODVOL, CONTROLE, CODPARC, ESTOQUE, ESTOQUEVOLPAD, ENTRADASPEND, SAIDASPEND, ENTRPENDVOLPAD, SAIDPENDVOLPAD)"
						+ " VALUES (8011, 0, 8011, 8011, 'CX', 'L1', 0, 2, 48, 0, 0, 0, 0)");
		try {
			assertEquals("Erro ao inicializar profile Meldaria", failXml("WmsUnidadeAlternativaSP.alteraUnidadeAlternativa", "<UNIDADEALTERNATIVA><CODPROD>8011</CODPROD><CODVOL>CX</CODVOL><CONTROLE>L1</CONTROLE><QUANTIDADE>12</QUANTIDADE>"
					+ "<QUANTIDADEANTERIOR>24</QUANTIDADEANTERIOR><CODIGOBARRAS>17891234000025</CODIGOBARRAS><TRANSFERENCIAS><ENDERECOORIGEM endereco=\"80.11\" estoqueVolPad=\"48\">"
					+ "<ENDERECODESTINO endereco=\"80.12\" qtdATransferir=\"10\"/></ENDERECOORIGEM></TRANSFERENCIAS></UNIDADEALTERNATIVA>"));
		} finally {
			sql("DELETE FROM TRANSFERENCIAWMS WHERE NUTAREFA IN (SELECT NUTAREFA FROM TGWITT WHERE CODPROD = 8011)",
					"DELETE FROM TGWTAR WHERE NUTAREFA IN (SELECT NUTAREFA FROM TGWITT WHERE CODPROD = 8011)", "DELETE FROM TGWITT WHERE CODPROD = 8011",
					"DELETE FROM HISTORICOUNIDADEALTERNATIVA WHERE CODPROD = 8011", "DELETE FROM TGWEST WHERE CODPROD = 8011", "DELETE FROM TGWEND WHERE CODEND IN (8011, 8012)",
					"DELETE FROM TGFVOA WHERE CODPROD = 8011", "DELETE FROM TGFEMP WHERE CODEMP = 8011", "DELETE FROM TGFPRO WHERE CODPROD = 8011");
		}
	}

	/** The wizard counts the open tasks (situation A or E) naming the unit in any of their three units, and refuses the change while there are any. */
	@Test
	public void countsTheUnitsOpenTasksAndStockRowsAndRefusesTheChangeWhileATaskIsOpen() throws Exception {
		sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, CODPROD, CONTROLE, CODVOLORIG, CODVOLDEST, SITUACAO) VALUES (8021, 1, 8021, 'L1', 'UN', 'CX', 'E')",
				"INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, CODPROD, CONTROLE, CODVOLCOMPRA, SITUACAO) VALUES (8021, 2, 8021, 'L1', 'CX', 'F')",
				"INSERT INTO TGWEST (CODEMP, CODLOCAL, CODEND, CODPROD, CODVOL, CONTROLE, CODPARC, ESTOQUE) VALUES (1, 0, 8021, 8021, 'CX', 'L1', 0, 3)");
		try {
			String unidade = "<UNIDADEALTERNATIVA><CODPROD>8021</CODPROD><CODVOL>CX</CODVOL><CONTROLE>L1</CONTROLE>";
			assertEquals("1", callXml("WmsUnidadeAlternativaSP.getNumeroTarefasAbertoUnidade", unidade + "</UNIDADEALTERNATIVA>").getChild("TarefasAberto").getAttributeValue("valor"));
			assertEquals("1.0", callXml("WmsUnidadeAlternativaSP.getEstoqueProdutoUnidadeAlternativa", unidade + "</UNIDADEALTERNATIVA>").getChild("EstoqueUnidadeAlternativa").getAttributeValue("valor"));
			assertEquals("N\u00e3o \u00e9 permitida a altera\u00e7\u00e3o de unidade alternativa com tarefas em andamento.", failXml("WmsUnidadeAlternativaSP.alteraUnidadeAlternativa",
					unidade + "<QUANTIDADE>6</QUANTIDADE><QUANTIDADEANTERIOR>12</QUANTIDADEANTERIOR><CODIGOBARRAS>1</CODIGOBARRAS></UNIDADEALTERNATIVA>"));
		} finally {
			sql("DELETE FROM TGWITT WHERE NUTAREFA = 8021", "DELETE FROM TGWEST WHERE CODPROD = 8021");
		}
	}
}
