package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J168: a record changed through the generic CRUD service, and read back through it. */
public class CRUDServiceProviderTest extends JobTestCase {

	@Test
	public void savesARecordByKeyAndLoadsItBack() throws Exception {
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (16801, 'LOJA 16801', 'LOJA LTDA')");
		callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"Empresa\"><entity><fieldset list=\"CODEMP,NOMEFANTASIA\"/></entity>"
				+ "<dataRow><localFields><NOMEFANTASIA>LOJA CENTRO</NOMEFANTASIA></localFields><key><CODEMP>16801</CODEMP></key></dataRow></dataSet>");
		assertEquals("LOJA CENTRO", value("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = 16801"));
		assertEquals("LOJA LTDA", value("SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = 16801"));
		// the change of a monitored table is audited once its transaction commits (the record is written by a queued task)
		String auditoria = "SELECT CONTEUDO FROM REGISTROMODIFICACOES WHERE NOMECAT LIKE '%TSIEMP - Empresa' AND CHAVE = '16801' AND TIPO = 'U'";
		for (int i = 0; i < 100 && value(auditoria) == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(String.valueOf(value(auditoria)), String.valueOf(value(auditoria)).contains("\"newValue\":\"LOJA CENTRO\""));
		sql("DELETE FROM REGISTROMODIFICACOES WHERE NOMECAT LIKE '%TSIEMP - Empresa' AND CHAVE = '16801'");

		Element entity = callXml("CRUDServiceProvider.loadRecord", "<dataSet rootEntity=\"Empresa\"><entity><fieldset list=\"CODEMP,NOMEFANTASIA\"/></entity>"
				+ "<rows><row><CODEMP>16801</CODEMP></row></rows></dataSet>").getChild("entities").getChild("entity");
		assertEquals("LOJA CENTRO", entity.getChildText("NOMEFANTASIA"));
	}

	@Test
	public void loadsRecordsThroughAParallelLoader() throws Exception {
		// the first page starts the loader and is asked for again; the loader's id is kept by the session between the two
		sql("INSERT INTO USUARIO (ID, PASSWORD) VALUES (195001, 'X')", "INSERT INTO USUARIO (ID, PASSWORD) VALUES (195002, 'Y')");
		try {
			Element entities = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"AlunoUniversidade\" crudListener=\"br.com.meldaria.modelcore.crudlisteners.AlunoUniversidadeCrudListener\">"
					+ "<entity><fieldset list=\"ID,PASSWORD\"/></entity><criteria><expression>this.ID IN (195001, 195002)</expression></criteria></dataSet>").getChild("entities");
			assertEquals(2, entities.getChildren("entity").size());
		} finally {
			sql("DELETE FROM USUARIO WHERE ID IN (195001, 195002)");
		}
	}

	@Test
	public void describesAnEntityWithoutADescriptionOfItsOwnByItsName() throws Exception {
		Element entity = callXml("CRUDServiceProvider.getMetadados", "<dataSet rootEntity=\"RegraNegocio\"><entity><fieldset list=\"NURNG,DESCRICAO\"/></entity></dataSet>")
				.getChild("metadata").getChild("entity");
		assertEquals("RegraNegocio", entity.getAttributeValue("description"));
	}
	/**
	 * A barcode whose unit the product lacks, or a volume used in the WMS volume registration that no company sets up, is refused;
	 * a barcode or a volume otherwise ends at the application profile, which their listeners' checkout check opens; a business
	 * rule without an expression takes its type's.
	 */
	@Test
	public void savesBarcodesVolumesAndBusinessRulesThroughTheirListeners() throws Exception {
		try {
			sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (214001, 'PRODUTO 214001', 'UN')");
			String barra = "<dataSet rootEntity=\"CodigoBarras\"><entity><fieldset list=\"CODBARRA,CODPROD,CODVOL\"/></entity><dataRow><localFields>"
					+ "<CODBARRA>7890000214001</CODBARRA><CODPROD>214001</CODPROD><CODVOL>%s</CODVOL></localFields></dataRow></dataSet>";
			String erro = failXml("CRUDServiceProvider.saveRecord", String.format(barra, "CX"));
			assertTrue(erro, erro.contains("A unidade alternativa 'CX' não está cadastrada para este produto."));
			erro = failXml("CRUDServiceProvider.saveRecord", String.format(barra, "UN"));
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
			String volume = "<dataSet rootEntity=\"Volume\"><entity><fieldset list=\"CODVOL,DESCRVOL,UTILIREGVOLWMS\"/></entity>"
					+ "<dataRow><localFields><CODVOL>zx1</CODVOL><DESCRVOL>CAIXA</DESCRVOL><UTILIREGVOLWMS>%s</UTILIREGVOLWMS></localFields></dataRow></dataSet>";
			erro = failXml("CRUDServiceProvider.saveRecord", String.format(volume, "N"));
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
			// no company registers volumes in the WMS
			erro = failXml("CRUDServiceProvider.saveRecord", String.format(volume, "S"));
			assertTrue(erro, erro.contains("O campo 'Utiliza no Registro de Volumes WMS' não pode ser alterado sem a devida configuração da empresa."));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFBAR WHERE CODPROD = 214001")).intValue());

			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"RegraNegocio\"><entity><fieldset list=\"NURNG,DESCRICAO,TIPOEXPRESSAO\"/></entity>"
					+ "<dataRow><localFields><NURNG>214001</NURNG><DESCRICAO>LIMITE</DESCRICAO><TIPOEXPRESSAO>LIM</TIPOEXPRESSAO></localFields></dataRow></dataSet>");
			assertEquals("LIM", value("SELECT EXPRESSAO FROM TGFRNG WHERE NURNG = 214001"));
		} finally {
			sql("DELETE FROM TGFRNG WHERE NURNG = 214001", "DELETE FROM TGFBAR WHERE CODPROD = 214001", "DELETE FROM TGFVOL WHERE UPPER(CODVOL) = 'ZX1'",
					"DELETE FROM TGFPRO WHERE CODPROD = 214001");
		}
	}
}
