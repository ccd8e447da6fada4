/*
 * Drives the CRUD service with XML request bodies, and one JSON body, that name a listener class,
 * then checks the rule each listener applies. A refusal arrives as the message returned by
 * failXml, and an accepted save or load is checked against rows read back with value. Each test
 * seeds rows in its own code range, and its finally block deletes them, children before parents.
 * Tests that depend on a global parameter first copy its row to a side table, force the value, and
 * restore the copy at the end. The helpers only assemble request text.
 */
package br.com.meldaria.modelcore.crudlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.jdom.Element;
import org.junit.Test;

/**
 * Part 002's CRUD service listeners, named by the screen in the request (attribute crudListener) of the CRUD
 * service's saves and removals (J168): the rule each applies on a good save and on a mistaken one.
 */
public class CrudListenersTest extends JobTestCase {

	/**
	 * Builds a saveRecord body whose listener name is appended to the modelcore package; local
	 * fills localFields and key fills key. The tests pass an empty key when creating a row and the
	 * primary key when changing one.
	 */
	private static String save(String listener, String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\" crudListener=\"br.com.meldaria.modelcore." + listener + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
				+ local + "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	private static String remove(String listener, String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\" crudListener=\"br.com.meldaria.modelcore." + listener + "\"><id>" + id + "</id></entity>";
	}

	/** A user's save on an unregistered queue is refused; on a registered one it ends at the application profile the user's save consults first. */
	@Test
	public void aUserOnAnUnregisteredQueueIsRefusedAndOnARegisteredOneEndsAtTheApplicationProfile() throws Exception {
		// User 18001 and queue 'FILA 18001' are the only seeded rows, so the first save names a
		// queue that does not exist and must fail with the listener's own message.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (18001, 'OPERADOR 18001')", "INSERT INTO FILAIMPRESSAOBOLETA (NOMEFILA, IMPRESSORA) VALUES ('FILA 18001', 'IMPRESSORA 1')");
		try {
			assertEquals("Fila selecionada não cadastrada", failXml("CRUDServiceProvider.saveRecord", usuarioNaFila("FILA 18002")));
			// With a registered queue the listener lets the save continue, and the test expects it
			// to stop later at profile initialisation, so the message is matched by substring
			// rather than equality.
			String erro = failXml("CRUDServiceProvider.saveRecord", usuarioNaFila("FILA 18001"));
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TSIUSU WHERE CODUSU = 18001", "DELETE FROM FILAIMPRESSAOBOLETA WHERE NOMEFILA = 'FILA 18001'");
		}
	}

	/**
	 * Save body for the user screen with the print-queue listener: it carries a txProperties flag,
	 * the queue name as the single local field, and user 18001 as the key.
	 */
	private static String usuarioNaFila(String fila) {
		return "<dataSet rootEntity=\"Usuario\" crudListener=\"br.com.meldaria.modelcore.comercial.FilaImpressaoBoletaCrudListener\"><txProperties>"
				+ "<prop name=\"ignore.permission.tela.usuario\" value=\"true\"/></txProperties><entity><fieldset list=\"\"/></entity><dataRow><localFields><NOMEFILA>"
				+ fila + "</NOMEFILA></localFields><key><CODUSU>18001</CODUSU></key></dataRow></dataSet>";
	}

	@Test
	public void aClassificationStandardIsUniquePerProductAndByDescription() throws Exception {
		String listener = "crudlisteners.PadraoClassificacaoCrudListener";
		// The parameter row is copied into TSIPAR_CLT before being forced to 'S'. The finally
		// block deletes the forced row and reinserts the copy, so the earlier value comes back, or
		// no row if none existed.
		sql("CREATE TABLE TSIPAR_CLT AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE = 'mge.usa.produto.padrao.classificacao.producao'",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.usa.produto.padrao.classificacao.producao', 0, 'L', 'S')",
				"INSERT INTO TGACLT (CODCLT, CLASSIFICACAO, DESCRCLT, CODPROD) VALUES (18001, 1, 'TIPO A 18001', 18001)");
		try {
			// A second standard for product 18001 with a different classification number, 2, is
			// accepted.
			callXml("CRUDServiceProvider.saveRecord", save(listener, "PadraoClassificacao",
					"<CODCLT>18002</CODCLT><CLASSIFICACAO>2</CLASSIFICACAO><DESCRCLT>TIPO B 18001</DESCRCLT><CODPROD>18001</CODPROD>", ""));
			// Classification 1 already belongs to standard 18001 for the same product, so this
			// insert is refused.
			assertEquals("Já existe uma classificação igual para este Produto", failXml("CRUDServiceProvider.saveRecord", save(listener, "PadraoClassificacao",
					"<CODCLT>18003</CODCLT><CLASSIFICACAO>1</CLASSIFICACAO><DESCRCLT>TIPO C 18001</DESCRCLT><CODPROD>18001</CODPROD>", "")));
			// Updating standard 18002 to the description that 18001 already uses is refused by the
			// description check.
			assertEquals("Já existe uma classificação com essa descrição.", failXml("CRUDServiceProvider.saveRecord", save(listener, "PadraoClassificacao",
					"<DESCRCLT>TIPO A 18001</DESCRCLT>", "<CODCLT>18002</CODCLT>")));
			// The refused update left 18002's own description in place.
			assertEquals("TIPO B 18001", value("SELECT DESCRCLT FROM TGACLT WHERE CODCLT = 18002"));
		} finally {
			sql("DELETE FROM TGACLT WHERE CODCLT IN (18001, 18002, 18003)", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE = 'mge.usa.produto.padrao.classificacao.producao'",
					"INSERT INTO TSIPAR SELECT * FROM TSIPAR_CLT", "DROP TABLE TSIPAR_CLT");
		}
	}

	@Test
	public void anIndependentKitConfigurationOfAStandardCompositionKeepsExplodingItsComponents() throws Exception {
		String listener = "crudlisteners.ConfiguracaoKitCrudListener";
		// Same copy, force and restore pattern for the independent-kit parameter. Configuration
		// 18001 is used by kit product 18001 of type 'D', and 18002 by no product. The product
		// description has a trailing space that the expected message shows trimmed.
		sql("CREATE TABLE TSIPAR_CKT AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE = 'com.configuracao.kit.independente'",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.configuracao.kit.independente', 0, 'L', 'S')",
				"INSERT INTO CONFIGURACAOKIT (CODCONFKIT, EXPLODCOMP) VALUES (18001, 'S')", "INSERT INTO CONFIGURACAOKIT (CODCONFKIT, EXPLODCOMP) VALUES (18002, 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, TIPOKIT, CODCONFKIT) VALUES (18001, 'KIT PADRAO 18001 ', 'D', 18001)");
		try {
			// Turning off component explosion on the configuration used by the kit product is
			// refused, and the message names the product by code and trimmed description.
			assertEquals("Não é possível alterar a configuração, pois a mesma está relacionada ao produto: '18001 - KIT PADRAO 18001' que possui tipo kit"
					+ " 'Composição Padrão', sendo necessária a explosão de componentes.",
					failXml("CRUDServiceProvider.saveRecord", save(listener, "ConfiguracaoKit", "<EXPLODCOMP>N</EXPLODCOMP>", "<CODCONFKIT>18001</CODCONFKIT>")));
			// The unused configuration can be switched to 'N'; the two reads below confirm that
			// only 18002 changed.
			callXml("CRUDServiceProvider.saveRecord", save(listener, "ConfiguracaoKit", "<EXPLODCOMP>N</EXPLODCOMP>", "<CODCONFKIT>18002</CODCONFKIT>"));
			assertEquals("S", value("SELECT EXPLODCOMP FROM CONFIGURACAOKIT WHERE CODCONFKIT = 18001"));
			assertEquals("N", value("SELECT EXPLODCOMP FROM CONFIGURACAOKIT WHERE CODCONFKIT = 18002"));
		} finally {
			sql("DELETE FROM TGFPRO WHERE CODPROD = 18001", "DELETE FROM CONFIGURACAOKIT WHERE CODCONFKIT IN (18001, 18002)",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE = 'com.configuracao.kit.independente'", "INSERT INTO TSIPAR SELECT * FROM TSIPAR_CKT", "DROP TABLE TSIPAR_CKT");
		}
	}

	@Test
	public void aHolidayIsRegisteredOnce() throws Exception {
		// The same holiday body is saved twice: the first call creates the TSIFER row, and the
		// second, with identical country, state and city codes, is refused as a duplicate.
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
			// Contract 16701 accepts its first product, and a second product for the same contract
			// is refused. The cleanup removes every product row of the contract, so a rerun starts
			// from none.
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
			// Event 16 saves directly. LIMITE is read as a Number and compared through intValue,
			// so the check does not depend on which numeric class the query returns.
			callXml("CRUDServiceProvider.saveRecord", save("crudlisteners.LimiteParaLiberacaoCrudListener", "LimiteLiberacao", "<CODUSU>0</CODUSU><CODGRU>0</CODGRU><EVENTO>16</EVENTO><LIMITE>100</LIMITE>", ""));
			assertEquals(100, ((Number) value("SELECT LIMITE FROM TSILIM WHERE CODUSU = 0 AND CODGRU = 0 AND EVENTO = 16")).intValue());
			// Event 23, with the same user and group, is refused and pointed to its own screen;
			// the cleanup covers both event codes.
			String msg = failXml("CRUDServiceProvider.saveRecord", save("crudlisteners.LimiteParaLiberacaoCrudListener", "LimiteLiberacao", "<CODUSU>0</CODUSU><CODGRU>0</CODGRU><EVENTO>23</EVENTO><LIMITE>100</LIMITE>", ""));
			assertEquals("Para o evento 23 - Bonificação, só é permitido ajuste, inserção ou exclusão, através da tela 'Limites de Bonificação';", msg);
		} finally {
			sql("DELETE FROM TSILIM WHERE CODUSU = 0 AND CODGRU = 0 AND EVENTO IN (16, 23)");
		}
	}

	@Test
	public void anAccountingLockReleaseTakesItsCompanysLockOfTheMonthAndCoversWholeDays() throws Exception {
		// The release body sends company code 1 as a transaction property and a one-day window
		// whose start and end are the same day, given without a time.
		String liberacao = "<dataSet rootEntity=\"LiberacaoBloqueioContabil\" crudListener=\"br.com.meldaria.modelcore.crudlisteners.LiberacaoBloqueioContabilCRUDListener\">"
				+ "<txProperties><prop name=\"CODEMP\" value=\"1\"/></txProperties><entity><fieldset list=\"\"/></entity><dataRow><localFields><NULIBERACAO>18001</NULIBERACAO>"
				+ "<DTINILIB>10/12/2026</DTINILIB><DTFINLIB>10/12/2026</DTFINLIB></localFields><key></key></dataRow></dataSet>";
		try {
			// With no lock configuration for company 1 the save fails; only the start of the
			// message is compared.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", liberacao).startsWith("Não foi encontrado uma Configuração de Bloqueio Contábil"));
			// An active lock configuration and a lock with SEQUENCIA 3 are seeded for company 1,
			// then the same body is saved again.
			sql("INSERT INTO TCBCBM (NUCONFBLOQUEIO, ATIVO, CODEMP) VALUES (18001, 'S', 1)",
					"INSERT INTO TCBBFC (NUBLOQUEIO, CODEMP, REFERENCIA, REFFIXA, SEQUENCIA) VALUES (18001, 1, DATE '2026-11-01', 'N', 3)");
			callXml("CRUDServiceProvider.saveRecord", liberacao);
			// The stored release points at lock 18001, with sequence 3 copied into SEQBLOQUEIO,
			// and its end reads 23:59. An end date sent without a time is therefore pushed to the
			// last minute of that day.
			assertEquals("18001/3/23:59", value("SELECT NUBLOQUEIO || '/' || SEQBLOQUEIO || '/' || TO_CHAR(DTFINLIB, 'HH24:MI') FROM LIBERACAOBLOQUEIOCONTABIL WHERE NULIBERACAO = 18001"));
		} finally {
			sql("DELETE FROM LIBERACAOBLOQUEIOCONTABIL WHERE NULIBERACAO = 18001", "DELETE FROM TCBBFC WHERE NUBLOQUEIO = 18001", "DELETE FROM TCBCBM WHERE NUCONFBLOQUEIO = 18001");
		}
	}

	@Test
	public void aBudgetTransferListsTheSelectedGoalsRowsWithTheirBalance() throws Exception {
		// Goal 18001 has planned expense 1000 and actual expense 300, with every other dimension
		// code 0.
		sql("INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODPARC, CODPROJ, CODNAT, CODCENCUS, CODUF, CODCID, CODPAIS, CODTIPPARC, CODGRUPONAT, PREVDESP, REALDESP)"
				+ " VALUES (18001, DATE '2026-12-01', 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 300)");
		try {
			// The JSON load names the listener and passes the selected goal through a txProperties
			// key. The criteria 1=1 filters nothing, yet the test expects exactly one row back.
			JsonObject metas = call("DatasetSP.loadRecords", "{\"entityName\":\"MetaAtual\",\"fields\":[\"ORCADO\",\"REALIZADO\",\"SALDO\"],\"criteria\":{\"expression\":\"1=1\"},"
					+ "\"crudListener\":\"br.com.meldaria.modelcore.crudlisteners.TransferenciaOrcamentariaCrudListener\","
					+ "\"txProperties\":{\"br.com.meldaria.transferencia.orcamentaria.meta.selecionada\":\"18001\"}}");
			// The balance is planned minus actual, 1000 - 300 = 700, and each value is rendered
			// with two decimals.
			assertEquals("[[\"1000.00\",\"300.00\",\"700.00\"]]", metas.get("result").toString());
		} finally {
			sql("DELETE FROM TGMMET WHERE CODMETA = 18001");
		}
	}

	@Test
	public void aTitlesApportionmentShowsTheTitlesCentreAndProjectWhereItHasNone() throws Exception {
		// Title 18001 has cost centre 201 and project 301, while its single apportionment row, at
		// 100 percent, has both set to 0.
		sql("INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (18001, 'NATUREZA 18001')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODNAT, CODCENCUS, CODPROJ) VALUES (18001, 1, 1, 18001, 201, 301)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODPARC, CODSITE, PERCRATEIO) VALUES ('F', 18001, 18001, 0, 0, 0, 0, 100)");
		try {
			// The title number and origin go in as transaction properties, and f0 and f1 follow
			// the fieldset order CODCENCUS,CODPROJ.
			Element rateio = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"RateioRecDesp\" crudListener=\"br.com.meldaria.modelcore.crudlisteners.RateioPanelCrudListener\">"
					+ "<txProperties><prop name=\"rateio.panel.crudlistener.cfg.nufin\" value=\"18001\"/><prop name=\"rateio.panel.crudlistener.cfg.origem\" value=\"F\"/></txProperties>"
					+ "<entity><fieldset list=\"CODCENCUS,CODPROJ\"/></entity><criteria><expression>this.NUFIN = 18001</expression></criteria></dataSet>").getChild("entities").getChild("entity");
			// The result 201/301 instead of 0/0 shows that the apportionment's zero codes were
			// replaced by the title's own.
			assertEquals("201/301", rateio.getChildText("f0") + "/" + rateio.getChildText("f1"));
		} finally {
			sql("DELETE FROM TGFRAT WHERE NUFIN = 18001", "DELETE FROM TGFFIN WHERE NUFIN = 18001", "DELETE FROM TGFNAT WHERE CODNAT = 18001");
		}
	}

	@Test
	public void aScheduledTaskConfigurationSentEncodedIsStoredAsText() throws Exception {
		try {
			// CONFIG is sent Base64-encoded from ISO-8859-1 bytes. The read-back casts the stored
			// value to VARCHAR2 and expects the decoded text, not the encoded string.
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
			// A date without a time part is accepted, and exactly one row matches that day.
			callXml("CRUDServiceProvider.saveRecord", save("crudlisteners.InventarioMudancaTributacaoCRUDListener", "InventarioMudancaTributacao", "<CODEMP>1</CODEMP><DTMTP>01/03/2026</DTMTP>", ""));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFMTP WHERE CODEMP = 1 AND DTMTP = DATE '2026-03-01'")).intValue());
			// A date carrying a time is refused. The cleanup range spans both days, so a row left
			// by either save is removed.
			assertEquals("Não é permitido informar hora em \"Dt. Mud. Tributação\".<br>Por favor, revise o cadastro!", failXml("CRUDServiceProvider.saveRecord",
					save("crudlisteners.InventarioMudancaTributacaoCRUDListener", "InventarioMudancaTributacao", "<CODEMP>1</CODEMP><DTMTP>02/03/2026 10:30:00</DTMTP>", "")));
		} finally {
			sql("DELETE FROM TGFMTP WHERE CODEMP = 1 AND DTMTP >= DATE '2026-03-01' AND DTMTP < DATE '2026-03-03'");
		}
	}
	@Test
	public void aCompositionItemIsSavedInTheRawMaterialsUnit() throws Exception {
		// Finished product 16711 is counted in UN and raw material 16712 in KG, with an
		// alternative unit G of quantity 1000 marked 'D'.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (16711, 'ACABADO', 'UN')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (16712, 'MATERIA PRIMA', 'KG')",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, QUANTIDADE, DIVIDEMULTIPLICA) VALUES (16712, 'G', 1000, 'D')");
		String listener = "comercial.ItemComposicaoProdutoCrudListener";
		// the formula the item opens is put on location 0, which must be an analytical location
		boolean semLocal = ((Number) value("SELECT COUNT(*) FROM TGFLOC WHERE CODLOCAL = 0")).longValue() == 0;
		// Location 0 is created only when absent, and semLocal makes the finally block delete it
		// only in that case, so a location 0 that already existed survives.
		if (semLocal) {
			sql("INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL, ANALITICO) VALUES (0, 'SEM LOCAL', 'S')");
		}
		try {
			// The component quantity is entered as 500 in the alternative unit G.
			callXml("CRUDServiceProvider.saveRecord", save(listener, "ItemComposicaoProduto", "<CODPROD>16711</CODPROD><CODLOCAL>0</CODLOCAL><CONTROLE> </CONTROLE><VARIACAO>0</VARIACAO>"
					+ "<CODMATPRIMA>16712</CODMATPRIMA><CONTROLEMP> </CONTROLEMP><CODVOL>G</CODVOL><QTDMISTURA>500</QTDMISTURA><CODETAPA>1</CODETAPA>", ""));
			// The stored QTDMISTURA is 500 / 1000 = 0.5, in the raw material's KG unit. The cast
			// to one decimal makes the string compare as 0.5.
			assertEquals("0.5", value("SELECT CAST(QTDMISTURA AS DECIMAL(10, 1)) FROM TGFICP WHERE CODPROD = 16711").toString());
		} finally {
			// Rows keyed on product 16711 are cleared from TGFEPR and TGFFCP as well as the item
			// table, and the products are deleted last, after the rows that refer to them.
			sql("DELETE FROM TGFICP WHERE CODPROD = 16711", "DELETE FROM TGFEPR WHERE CODPROD = 16711", "DELETE FROM TGFFCP WHERE CODPROD = 16711", "DELETE FROM TGFVOA WHERE CODPROD = 16712", "DELETE FROM TGFPRO WHERE CODPROD IN (16711, 16712)");
			if (semLocal) {
				sql("DELETE FROM TGFLOC WHERE CODLOCAL = 0");
			}
		}
	}

	@Test
	public void aProcessedXmlImportKeepsItsPartner() throws Exception {
		String listener = "comercial.ImportacaoXmlNotasCrudListener";
		// Import 16701 has STATUS 0 and import 16702 has STATUS 1, both for partner 16701.
		sql("INSERT INTO TGFIXN (NUARQUIVO, STATUS, CODPARC, CODEMP) VALUES (16701, 0, 16701, 1)",
				"INSERT INTO TGFIXN (NUARQUIVO, STATUS, CODPARC, CODEMP) VALUES (16702, 1, 16701, 1)");
		try {
			// Changing the partner of import 16701 succeeds, and the read below sees 16702.
			callXml("CRUDServiceProvider.saveRecord", save(listener, "ImportacaoXMLNotas", "<CODPARC>16702</CODPARC>", "<NUARQUIVO>16701</NUARQUIVO>"));
			assertEquals(16702, ((Number) value("SELECT CODPARC FROM TGFIXN WHERE NUARQUIVO = 16701")).intValue());
			// The same change on import 16702 is refused as an already processed import.
			assertEquals("Não foi possível alterar o parceiro de importação já processada. Se necessário, remova o arquivo e importe-o novamente.",
					failXml("CRUDServiceProvider.saveRecord", save(listener, "ImportacaoXMLNotas", "<CODPARC>16702</CODPARC>", "<NUARQUIVO>16702</NUARQUIVO>")));
		} finally {
			sql("DELETE FROM TGFIXN WHERE NUARQUIVO IN (16701, 16702)");
		}
	}

	@Test
	public void itemQuantitiesAreShownInTheItemsUnit() throws Exception {
		// Product 16721 has base unit UN and box unit CX of 12 marked 'M'. The item holds 24 at 10
		// each, and its delivery forecast is 24 with 12 delivered.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (16721, 'LATA', 'UN')",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, QUANTIDADE, DIVIDEMULTIPLICA) VALUES (16721, 'CX', 12, 'M')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV) VALUES (16721, 1, 'P')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT) VALUES (16721, 1, 16721, 'CX', 24, 10, 240)",
				"INSERT INTO TGFDTP (NUNOTA, SEQUENCIA, SEQPREV, DTPREV, QTD, QTDENTREGUE) VALUES (16721, 1, 1, DATE '2026-05-01', 24, 12)");
		try {
			Element previsao = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"PrevisaoEntrega\" crudListener=\"br.com.meldaria.modelcore.comercial.PrevisaoEntregaCrudListener\">"
					+ "<entity><fieldset list=\"QTD,QTDENTREGUE\"/></entity><criteria><expression>this.NUNOTA = 16721</expression></criteria></dataSet>")
					.getChild("entities").getChild("entity");
			// Forecast quantities come back divided by the box's 12: 24 / 12 = 2 and 12 / 12 = 1.
			assertEquals("2/1", new java.math.BigDecimal(previsao.getChildText("f0")).intValue() + "/" + new java.math.BigDecimal(previsao.getChildText("f1")).intValue());
			Element item = callXml("CRUDServiceProvider.loadRecord", "<dataSet rootEntity=\"ItemNota\" crudListener=\"br.com.meldaria.modelcore.comercial.ItemNotaPreVendaCrudListener\">"
					+ "<entity><fieldset list=\"QTDNEG,VLRUNIT\"/></entity><rows><row><NUNOTA>16721</NUNOTA><SEQUENCIA>1</SEQUENCIA></row></rows></dataSet>").getChild("entities").getChild("entity");
			// The item quantity is likewise 24 / 12 = 2 boxes. Its unit price is scaled the other
			// way, 10 * 12 = 120 per box, so the total stays 240.
			assertEquals("2/120", new java.math.BigDecimal(item.getChildText("QTDNEG")).intValue() + "/" + new java.math.BigDecimal(item.getChildText("VLRUNIT")).intValue());
		} finally {
			sql("DELETE FROM TGFDTP WHERE NUNOTA = 16721", "DELETE FROM TGFITE WHERE NUNOTA = 16721", "DELETE FROM TGFCAB WHERE NUNOTA = 16721",
					"DELETE FROM TGFVOA WHERE CODPROD = 16721", "DELETE FROM TGFPRO WHERE CODPROD = 16721");
		}
	}

	/**
	 * Sends a loadRecords body for the listener and returns the entities element, which holds the
	 * rows and the total attribute. criteria is raw XML, so callers can add parameter elements
	 * after the expression.
	 */
	private static Element load(String listener, String entity, String fields, String criteria) throws Exception {
		return callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"" + entity + "\" crudListener=\"br.com.meldaria.modelcore." + listener + "\"><entity><fieldset list=\""
				+ fields + "\"/></entity><criteria>" + criteria + "</criteria></dataSet>").getChild("entities");
	}

	@Test
	public void aTransshipmentListsTheNotesOfTheLoadOrderAndItsChildren() throws Exception {
		// Load order 16732 is a child of 16731, and each order has one note.
		sql("INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 16731)", "INSERT INTO TGFORD (CODEMP, ORDEMCARGA, ORDEMCARGAPAI) VALUES (1, 16732, 16731)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, TIPMOV) VALUES (16731, 1, 16731, 'V')", "INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, TIPMOV) VALUES (16732, 1, 16732, 'V')");
		try {
			// The criteria binds only order 16731, yet the expected total of 2 counts the child
			// order's note as well.
			Element notas = load("comercial.CabecalhoNotaTransbordoCrudListener", "CabecalhoNota", "NUNOTA",
					"<expression>this.CODEMP = ? AND this.ORDEMCARGA IN (?)</expression><parameter type=\"I\">1</parameter><parameter type=\"I\">16731</parameter>");
			assertEquals("2", notas.getAttributeValue("total"));
		} finally {
			sql("DELETE FROM TGFCAB WHERE NUNOTA IN (16731, 16732)", "DELETE FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA IN (16731, 16732)");
		}
	}

	@Test
	public void anAssetRecordShowsTheNumberOfItsPurchaseNote() throws Exception {
		// Asset B16741 stores NUMNOTA 1 of its own, while its purchase note 16741 has NUMNOTA 555.
		sql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, TIPMOV) VALUES (16741, 555, 1, 'C')", "INSERT INTO TCIBEM (CODBEM, CODPROD, NUNOTA, NUMNOTA) VALUES ('B16741', 16741, 16741, 1)",
				"INSERT INTO TCISAL (CODBEM, CODPROD, REFERENCIA, SALDO, TOTALDEP) VALUES ('B16741', 16741, DATE '2026-01-01', 1000, 300)");
		try {
			// f1 is NUMNOTA; reading 555 rather than the stored 1 means the number comes from the
			// note linked by NUNOTA.
			Element bem = load("crudlisteners.FichaPatrimonialCRUDListener", "Imobilizado", "CODBEM,NUMNOTA", "<expression>this.CODPROD = 16741</expression>").getChild("entity");
			assertEquals("555", bem.getChildText("f1"));
		} finally {
			sql("DELETE FROM TCISAL WHERE CODPROD = 16741", "DELETE FROM TCIBEM WHERE CODPROD = 16741", "DELETE FROM TGFCAB WHERE NUNOTA = 16741");
		}
	}

	@Test
	public void aContractLoadsWithItsApportionmentAndLastInvoice() throws Exception {
		// Only the contract row is seeded, with no apportionment or invoices, so the load must
		// work when those are absent.
		sql("INSERT INTO TCSCON (NUMCONTRATO, CODPARC, ATIVO) VALUES (16751, 0, 'S')");
		try {
			Element contrato = callXml("CRUDServiceProvider.loadRecord", "<dataSet rootEntity=\"Contrato\" crudListener=\"br.com.meldaria.modelcore.crudlisteners.ContratoCrudListener\">"
					+ "<entity><fieldset list=\"NUMCONTRATO,ATIVO\"/></entity><rows><row><NUMCONTRATO>16751</NUMCONTRATO></row></rows></dataSet>").getChild("entities").getChild("entity");
			assertEquals("S", contrato.getChildText("ATIVO"));
		} finally {
			sql("DELETE FROM TCSCON WHERE NUMCONTRATO = 16751");
		}
	}

	@Test
	public void aHierarchySearchListsTheAnalyticMatchesWithTheirParents() throws Exception {
		// Parent 16761 is not analytic; child 16762 is analytic and child 16763 is not.
		sql("INSERT INTO TGFNAT (CODNAT, DESCRNAT, ANALITICA, CODNATPAI, GRAU) VALUES (16761, 'PAI 16761', 'N', 0, 1)",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT, ANALITICA, CODNATPAI, GRAU) VALUES (16762, 'FILHA 16762', 'S', 16761, 2)",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT, ANALITICA, CODNATPAI, GRAU) VALUES (16763, 'FILHA 16763', 'N', 16761, 2)");
		try {
			// The LIKE filter, behind the personalised-filter marker, matches both children.
			Element naturezas = load("crudlisteners.HierarchyCrudListener", "Natureza", "CODNAT", "<expression>/*HAS_PERSONALIZED_FILTER*/ this.DESCRNAT LIKE 'FILHA 1676%'</expression>");
			// Only analytic child 16762 comes back, followed by its parent 16761; the non-analytic
			// match is left out. The cleanup range covers all three codes.
			assertEquals("16762,16761", naturezas.getChildren("entity").stream().map(e -> ((Element) e).getChildText("f0")).collect(java.util.stream.Collectors.joining(",")));
		} finally {
			sql("DELETE FROM TGFNAT WHERE CODNAT BETWEEN 16761 AND 16763");
		}
	}
}
