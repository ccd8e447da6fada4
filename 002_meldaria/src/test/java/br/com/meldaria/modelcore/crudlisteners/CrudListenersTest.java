package br.com.meldaria.modelcore.crudlisteners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/**
 * Part 002's CRUD service listeners, named by the screen in the request (attribute crudListener) of the CRUD
 * service's saves and removals (J168): the rule each applies on a good save and on a mistaken one.
 */
public class CrudListenersTest extends JobTestCase {

	private static String save(String listener, String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\" crudListener=\"br.com.meldaria.modelcore." + listener + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
				+ local + "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	private static String remove(String listener, String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\" crudListener=\"br.com.meldaria.modelcore." + listener + "\"><id>" + id + "</id></entity>";
	}

	@Test
	public void aHolidayIsRegisteredOnce() throws Exception {
		String feriado = "<DTFERIADO>07/09/2026</DTFERIADO><CODPAIS>1</CODPAIS><CODUF>0</CODUF><CODCID>0</CODCID><DESCRFERIADO>INDEPENDENCIA</DESCRFERIADO><NACIONAL>S</NACIONAL>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("crudlisteners.FeriadosCRUDListener", "Feriado", feriado, ""));
			assertEquals("INDEPENDENCIA", value("SELECT DESCRFERIADO FROM TSIFER WHERE DTFERIADO = DATE '2026-09-07'"));
			assertEquals("Já existe este feriado cadastrado.", failXml("CRUDServiceProvider.saveRecord", save("crudlisteners.FeriadosCRUDListener", "Feriado", feriado, "")));
		} finally {
			sql("DELETE FROM TSIFER WHERE DTFERIADO = DATE '2026-09-07'");
		}
	}

	@Test
	public void aStorageContractHoldsOneProduct() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("crudlisteners.ProdutoServicoContratoCrudListener", "ProdutoServicoContrato", "<NUMCONTRATO>16701</NUMCONTRATO><CODPROD>16701</CODPROD>", ""));
			assertEquals("Permitido a inclusão de apenas 1 produto por contrato de armazenagem.", failXml("CRUDServiceProvider.saveRecord",
					save("crudlisteners.ProdutoServicoContratoCrudListener", "ProdutoServicoContrato", "<NUMCONTRATO>16701</NUMCONTRATO><CODPROD>16702</CODPROD>", "")));
		} finally {
			sql("DELETE FROM TCSPSC WHERE NUMCONTRATO = 16701");
		}
	}

	@Test
	public void bonusLimitsAreKeptOnTheirOwnScreen() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("crudlisteners.LimiteParaLiberacaoCrudListener", "LimiteLiberacao", "<CODUSU>0</CODUSU><CODGRU>0</CODGRU><EVENTO>16</EVENTO><LIMITE>100</LIMITE>", ""));
			assertEquals(100, ((Number) value("SELECT LIMITE FROM TSILIM WHERE CODUSU = 0 AND CODGRU = 0 AND EVENTO = 16")).intValue());
			String msg = failXml("CRUDServiceProvider.saveRecord", save("crudlisteners.LimiteParaLiberacaoCrudListener", "LimiteLiberacao", "<CODUSU>0</CODUSU><CODGRU>0</CODGRU><EVENTO>23</EVENTO><LIMITE>100</LIMITE>", ""));
			assertEquals("Para o evento 23 - Bonificação, só é permitido ajuste, inserção ou exclusão, através da tela 'Limites de Bonificação';", msg);
		} finally {
			sql("DELETE FROM TSILIM WHERE CODUSU = 0 AND CODGRU = 0 AND EVENTO IN (16, 23)");
		}
	}

	@Test
	public void aScheduledTaskConfigurationSentEncodedIsStoredAsText() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("crudlisteners.AgendamentoTarefaCrudListener", "AgendamentoTarefa",
					"<NUAGENDAMENTO>16701</NUAGENDAMENTO><TIPOAGE>R</TIPOAGE><SEQUENCIA>1</SEQUENCIA><CONFIG>" + java.util.Base64.getEncoder().encodeToString("<config/>".getBytes("ISO-8859-1")) + "</CONFIG>", ""));
			assertEquals("<config/>", value("SELECT CAST(CONFIG AS VARCHAR2(100)) FROM TGFTAG WHERE NUAGENDAMENTO = 16701"));
		} finally {
			sql("DELETE FROM TGFTAG WHERE NUAGENDAMENTO = 16701");
		}
	}

	@Test
	public void aTaxChangeInventoryIsDatedWithoutTime() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("crudlisteners.InventarioMudancaTributacaoCRUDListener", "InventarioMudancaTributacao", "<CODEMP>1</CODEMP><DTMTP>01/03/2026</DTMTP>", ""));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFMTP WHERE CODEMP = 1 AND DTMTP = DATE '2026-03-01'")).intValue());
			assertEquals("Não é permitido informar hora em \"Dt. Mud. Tributação\".<br>Por favor, revise o cadastro!", failXml("CRUDServiceProvider.saveRecord",
					save("crudlisteners.InventarioMudancaTributacaoCRUDListener", "InventarioMudancaTributacao", "<CODEMP>1</CODEMP><DTMTP>02/03/2026 10:30:00</DTMTP>", "")));
		} finally {
			sql("DELETE FROM TGFMTP WHERE CODEMP = 1 AND DTMTP >= DATE '2026-03-01' AND DTMTP < DATE '2026-03-03'");
		}
	}
	@Test
	public void compositionItemsAreListedWithTheirRawMaterialAndSavedInItsUnit() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ATIVO, MARCA, REFERENCIA) VALUES (16711, 'ACABADO', 'UN', 'S', 'M1', 'R1')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ATIVO, MARCA, REFERENCIA) VALUES (16712, 'MATERIA PRIMA', 'KG', 'S', 'M2', 'R2')",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, QUANTIDADE, DIVIDEMULTIPLICA) VALUES (16712, 'G', 1000, 'D')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.decimais.custo', 0, 'I', 2)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.data.para.atualizar.custo', 0, 'I', 0)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		String listener = "comercial.ItemComposicaoProdutoCrudListener";
		try {
			callXml("CRUDServiceProvider.saveRecord", save(listener, "ItemComposicaoProduto", "<CODPROD>16711</CODPROD><CODLOCAL>0</CODLOCAL><CONTROLE> </CONTROLE><VARIACAO>0</VARIACAO>"
					+ "<CODMATPRIMA>16712</CODMATPRIMA><CONTROLEMP> </CONTROLEMP><CODLOCALMP>0</CODLOCALMP><CODVOL>G</CODVOL><QTDMISTURA>500</QTDMISTURA><CODETAPA>1</CODETAPA>", ""));
			assertEquals("0.5", value("SELECT CAST(QTDMISTURA AS DECIMAL(10, 1)) FROM TGFICP WHERE CODPROD = 16711").toString());
			Element itens = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"ItemComposicaoProduto\" crudListener=\"br.com.meldaria.modelcore." + listener
					+ "\"><entity><fieldset list=\"CODMATPRIMA,QTDMISTURA\"/></entity><criteria><expression>this.CODPROD = 16711</expression></criteria></dataSet>").getChild("entities");
			assertEquals("1", itens.getAttributeValue("total"));
		} finally {
			sql("DELETE FROM TGFICP WHERE CODPROD = 16711", "DELETE FROM TGFEPR WHERE CODPROD = 16711", "DELETE FROM TGFFCP WHERE CODPROD = 16711", "DELETE FROM TGFVOA WHERE CODPROD = 16712", "DELETE FROM TGFPRO WHERE CODPROD IN (16711, 16712)",
					"DELETE FROM TSIPAR WHERE CHAVE IN ('com.decimais.custo', 'com.data.para.atualizar.custo') AND CODUSU = 0");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
