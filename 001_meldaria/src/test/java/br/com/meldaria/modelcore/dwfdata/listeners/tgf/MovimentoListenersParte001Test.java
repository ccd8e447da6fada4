/*
 * Exercises fiscal, stock, production and goal listeners through the CRUD service's saveRecord and
 * removeRecord. Each test builds requests with save or remove, then checks a stored column with
 * value or the exact refusal text with failXml. Several tests change state by direct SQL between
 * calls, such as confirming a file, marking a commitment as stored or closing an apportionment, so
 * the next call meets the stricter rule. Test rows use codes 165001, 215001 or 236001 and are
 * deleted in finally blocks, children before parents.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Part 001's fiscal, stock, production and goal listeners, bound to their entities and reached through the CRUD
 * service's saves and removals (J168): the rule each applies on a good save and on a mistaken one.
 */
public class MovimentoListenersParte001Test extends JobTestCase {

	/**
	 * Same request builder as the registry tests. A null key leaves the key element out, which the
	 * card summary test relies on so the key is not sent with the request.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields>" + (key == null ? "" : "<key>" + key + "</key>") + "</dataRow></dataSet>";
	}

	/**
	 * Builds a removeRecord request whose id carries the key fields.
	 */
	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	@Test
	public void stRefundStatementCoversAWholeMonthAndItsConfirmedFileRefusesRecords() throws Exception {
		// Shared key for a whole month: February 2026, day 1 to day 28.
		String periodo = "<CODEMP>165001</CODEMP><DTINICIAL>01/02/2026</DTINICIAL><DTFINAL>28/02/2026</DTFINAL>";
		try {
			// A period starting on 02/03/2026 is refused because the start date must be the first
			// day of the month.
			assertEquals("A \"Dt. Inicial\" deve possuir o primeiro dia do mês.", failXml("CRUDServiceProvider.saveRecord", save("DemonsApurRessarcimentoST",
					"<VERSAOLAYOUT>1</VERSAOLAYOUT>", "<CODEMP>165001</CODEMP><DTINICIAL>02/03/2026</DTINICIAL><DTFINAL>31/03/2026</DTFINAL>")));
			callXml("CRUDServiceProvider.saveRecord", save("DemonsApurRessarcimentoST", "<VERSAOLAYOUT>1</VERSAOLAYOUT><FINAPRESENTACAO>0</FINAPRESENTACAO>"
					+ "<INDPERFIL>A</INDPERFIL>", periodo));
			// The R0000 child is created under the same period before the header's layout version
			// changes.
			callXml("CRUDServiceProvider.saveRecord", save("DemonsApurRessarcimentoSTR0000", "", periodo + "<REG>0000</REG>"));
			// The header is updated to layout 3. R0000 then shows CODVER 3 and DIGITADO S, so the
			// change is copied down to the child.
			callXml("CRUDServiceProvider.saveRecord", save("DemonsApurRessarcimentoST", "<VERSAOLAYOUT>3</VERSAOLAYOUT>", periodo));
			assertEquals(new BigDecimal(3), value("SELECT CODVER FROM TGFDRCSTR0000 WHERE CODEMP = 165001"));
			assertEquals("S", value("SELECT DIGITADO FROM TGFDRCSTR0000 WHERE CODEMP = 165001"));
			// The file is marked confirmed straight in the table. After that, inserting an R0001
			// record under the period must be refused.
			sql("UPDATE TGFDRCST SET ARQCONFIRMADO = 'S' WHERE CODEMP = 165001");
			assertEquals("O arquivo do registro já foi marcado como confirmado. Não é possível inserir, editar ou deletar registros. Para isso desmarque o arquivo "
					+ "como confirmado em Outras Opções", failXml("CRUDServiceProvider.saveRecord", save("DemonsApurRessarcimentoSTR0001", "",
							periodo + "<REG>0001</REG><SEQUENCIA>1</SEQUENCIA>")));
		} finally {
			sql("DELETE FROM TGFDRCSTR0000 WHERE CODEMP = 165001", "DELETE FROM TGFDRCSTR0001 WHERE CODEMP = 165001", "DELETE FROM TGFDRCST WHERE CODEMP = 165001");
		}
	}

	@Test
	public void taxationChangeNeedsTheProductInThatDaysStockCount() throws Exception {
		// The stock count of 2026-01-31 holds product 165001 only.
		sql("INSERT INTO TGFCTE (CODEMP, CODPROD, DTCONTAGEM) VALUES (165001, 165001, DATE '2026-01-31')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ProdutoMudancaTributacao", "", "<CODEMP>165001</CODEMP><CODPROD>165001</CODPROD><DTMTP>31/01/2026</DTMTP>"));
			// Product 165002 is missing from that day's count. The message names the product and
			// the date, with a line break before its second sentence.
			assertEquals("Produto 165002 não existe na contagem do dia 31/01/2026!\nNão pode ser cadastrado!", failXml("CRUDServiceProvider.saveRecord",
					save("ProdutoMudancaTributacao", "", "<CODEMP>165001</CODEMP><CODPROD>165002</CODPROD><DTMTP>31/01/2026</DTMTP>")));
		} finally {
			sql("DELETE FROM TGFPMT WHERE CODEMP = 165001", "DELETE FROM TGFCTE WHERE CODEMP = 165001");
		}
	}

	@Test
	public void oneOpenContingencyPerCompanyClosedAfterItOpened() throws Exception {
		// The same opening data is reused under a second key to trigger the one-open-contingency
		// rule.
		String aberta = "<CODEMP>165001</CODEMP><TPEMISNFE>9</TPEMISNFE><TIPOCONTING>M</TIPOCONTING><DHABERTURA>01/01/2026 10:00:00</DHABERTURA>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("Contingencia", aberta, "<NUCONTING>165001</NUCONTING>"));
			assertEquals("Já existe uma contingência aberta para esta Empresa, Emissão NF-e e Tipo Contingência.",
					failXml("CRUDServiceProvider.saveRecord", save("Contingencia", aberta, "<NUCONTING>165002</NUCONTING>")));
			// Closing on 31/12/2025 is refused because it falls before the opening of 01/01/2026
			// 10:00.
			assertEquals("Data do Fechamento deve ser maior ou igual a Data da Abertura", failXml("CRUDServiceProvider.saveRecord",
					save("Contingencia", "<DHFECHAMENTO>31/12/2025 10:00:00</DHFECHAMENTO>", "<NUCONTING>165001</NUCONTING>")));
		} finally {
			sql("DELETE FROM CONTINGENCIA WHERE CODEMP = 165001");
		}
	}

	@Test
	public void externalAccountIsManualOrImportedAndBlockedConfigurationsKeepTheirCompany() throws Exception {
		// A block row with number 165001 is inserted first. The refusals below show the listener
		// counts it as related to configuration 165001.
		sql("INSERT INTO TCBBFC (NUBLOQUEIO) VALUES (165001)");
		try {
			// Filling both the manual and the imported external account in one save is refused.
			assertEquals("Não é possível configurar os dois campos ao mesmo tempo: 'Conta contábil externa manual' e 'Conta contábil externa importada'. "
					+ "Escolha um e tente novamente.", failXml("CRUDServiceProvider.saveRecord", save("VinculoContaExternaDetalhes",
							"<CTACTBEXT>1.1</CTACTBEXT><CTACTBEXTIMP>2.2</CTACTBEXTIMP>", "<CODEMP>165001</CODEMP><CODCTACTB>1</CODCTACTB>")));
			callXml("CRUDServiceProvider.saveRecord", save("ConfiguracaoBloqueioMovimento", "<ATIVO>S</ATIVO><CODEMP>1</CODEMP>", "<NUCONFBLOQUEIO>165001</NUCONFBLOQUEIO>"));
			// With related blocks present, changing CODEMP from 1 to 2 is refused, and so is
			// removing the configuration.
			assertEquals("Não é possível alterar a empresa de uma configuração que já existe bloqueios relacionados.", failXml("CRUDServiceProvider.saveRecord",
					save("ConfiguracaoBloqueioMovimento", "<CODEMP>2</CODEMP>", "<NUCONFBLOQUEIO>165001</NUCONFBLOQUEIO>")));
			assertEquals("A configuração não pode ser deletada pois possuí bloqueios relacionados.", failXml("CRUDServiceProvider.removeRecord",
					remove("ConfiguracaoBloqueioMovimento", "<NUCONFBLOQUEIO>165001</NUCONFBLOQUEIO>")));
		} finally {
			sql("DELETE FROM TCBVCED WHERE CODEMP = 165001", "DELETE FROM TCBCBM WHERE NUCONFBLOQUEIO = 165001", "DELETE FROM TCBBFC WHERE NUBLOQUEIO = 165001");
		}
	}

	@Test
	public void cardOperationSummariesAreNumberedWithinTheirMonth() throws Exception {
		try {
			// Two summaries are saved in March 2026 with no key given. Both are stored under
			// REFERENCIA 2026-03-01, so the date is moved to the first of the month, and their
			// sequences reach 2 within that month.
			callXml("CRUDServiceProvider.saveRecord", save("ResumoOperacoesCartao", "<CODEMP>165001</CODEMP><CODPARCTEF>1</CODPARCTEF><REFERENCIA>15/03/2026</REFERENCIA>", null));
			callXml("CRUDServiceProvider.saveRecord", save("ResumoOperacoesCartao", "<CODEMP>165001</CODEMP><CODPARCTEF>1</CODPARCTEF><REFERENCIA>20/03/2026</REFERENCIA>", null));
			assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGFROC WHERE CODEMP = 165001 AND REFERENCIA = DATE '2026-03-01'")).longValue());
			assertEquals(new BigDecimal(2), value("SELECT MAX(SEQUENCIA) FROM TGFROC WHERE CODEMP = 165001"));
		} finally {
			sql("DELETE FROM TGFROC WHERE CODEMP = 165001");
		}
	}

	@Test
	public void commitmentQuantityOnlyDecreasesBeforeItIsSentToStorage() throws Exception {
		try {
			// The commitment starts at 5 and is not yet sent. Lowering it to 4 is accepted, while
			// raising it to 6 is refused.
			callXml("CRUDServiceProvider.saveRecord", save("EmpenhoProduto", "<QTDEMPENHO>5</QTDEMPENHO><DESCRSITUACAO>Não enviado</DESCRSITUACAO>",
					"<NUEMPENHO>165001</NUEMPENHO>"));
			callXml("CRUDServiceProvider.saveRecord", save("EmpenhoProduto", "<QTDEMPENHO>4</QTDEMPENHO>", "<NUEMPENHO>165001</NUEMPENHO>"));
			assertEquals("O novo valor de Quantidade de Empenho não pode ser maior que o antigo.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpenhoProduto", "<QTDEMPENHO>6</QTDEMPENHO>", "<NUEMPENHO>165001</NUEMPENHO>")));
			// Once the situation reads Armazenado, even a decrease to 3 is refused.
			sql("UPDATE TGWEMPE SET DESCRSITUACAO = 'Armazenado' WHERE NUEMPENHO = 165001");
			assertEquals("A Quantidade de Empenho não pode ser alterada, pois  o empenho já foi enviado para armazenagem.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpenhoProduto", "<QTDEMPENHO>3</QTDEMPENHO>", "<NUEMPENHO>165001</NUEMPENHO>")));
		} finally {
			sql("DELETE FROM TGWEMPE WHERE NUEMPENHO = 165001");
		}
	}

	@Test
	public void productionPlanNeedsAQuantityNotBelowWhatWasProduced() throws Exception {
		String chave = "<NUPLAN>165001</NUPLAN>";
		String origem = "<NUNOTAORIG>1</NUNOTAORIG><SEQUENCIAORIG>1</SEQUENCIAORIG>";
		try {
			// A plan without QTD is refused. The same plan with QTD 10 is then stored.
			assertEquals("Quantidade não informada.", failXml("CRUDServiceProvider.saveRecord", save("PlanejamentoProducao", origem + "<DTPLA>01/01/2030</DTPLA>", chave)));
			callXml("CRUDServiceProvider.saveRecord", save("PlanejamentoProducao", origem + "<QTD>10</QTD><DTPLA>01/01/2030</DTPLA>", chave));
			// A load row records 8 units produced for plan 165001. Lowering the plan to 5 then
			// fails with "5 < 8", and removing it fails because load order 1 uses it.
			sql("INSERT INTO TGFROM (NUPLAN, ORDEMCARGA, NUNOTA, QTDPROD) VALUES (165001, 1, 1, 8)");
			assertEquals("A quantidade do planejamento não pode ser menor do que já foi produzido (Número do planejamento: 165001, Planejado: 5 < Produzido: 8).",
					failXml("CRUDServiceProvider.saveRecord", save("PlanejamentoProducao", "<QTD>5</QTD>", chave)));
			assertEquals("Planejamento de produção não pode ser excluído, pois participa de romaneio(s) na(s) Ordem(ns) de Carga \"1\".",
					failXml("CRUDServiceProvider.removeRecord", remove("PlanejamentoProducao", chave)));
		} finally {
			sql("DELETE FROM TGFROM WHERE NUPLAN = 165001", "DELETE FROM TGFPPL WHERE NUPLAN = 165001");
		}
	}

	@Test
	public void installationExpenseKeepsItsAssetsWithinThePendingValue() throws Exception {
		// Item key shared by the saves and the removal below: apportionment 165001, product 1,
		// asset B1.
		String item = "<NURATEIO>165001</NURATEIO><CODPROD>1</CODPROD><CODBEM>B1</CODBEM>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("DespesaInstalacaoBem", "<VLRPENDNOTA>100</VLRPENDNOTA><STATUSRATEIO>A</STATUSRATEIO>",
					"<NURATEIO>165001</NURATEIO>"));
			callXml("CRUDServiceProvider.saveRecord", save("ItemDespesaInstalacao", "<VLRRATEIO>50</VLRRATEIO>", item));
			// The pending value is 100, so an asset of 50 is stored and one of 150 is refused.
			assertEquals("Valor do Bem não pode ser maior que o valor Pendente da Nota.", failXml("CRUDServiceProvider.saveRecord",
					save("ItemDespesaInstalacao", "<VLRRATEIO>150</VLRRATEIO>", item)));
			assertEquals("O Rateio não pode ser removido, pois existem bens cadastrados. Para excluir este rateio remova os bens primeiro.",
					failXml("CRUDServiceProvider.removeRecord", remove("DespesaInstalacaoBem", "<NURATEIO>165001</NURATEIO>")));
			// Once the apportionment is closed (status C), removing its asset is refused.
			sql("UPDATE TCIDIB SET STATUSRATEIO = 'C' WHERE NURATEIO = 165001");
			assertEquals("Não é possível excluir ou alterar o Bem, pois este rateio já está Concluído. Para alterar clique no botão 'Reabrir Rateio'",
					failXml("CRUDServiceProvider.removeRecord", remove("ItemDespesaInstalacao", item)));
		} finally {
			sql("DELETE FROM TCIDIBI WHERE NURATEIO = 165001", "DELETE FROM TCIDIB WHERE NURATEIO = 165001");
		}
	}

	@Test
	public void goalSubstituteFieldOfANonZeroDegreeRoundsItsOwnCode() throws Exception {
		// A goal row must exist for the substitute fields to attach to.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO, PERIODO) VALUES (165001, 'META 165001', 'N', 1)");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("CampoSubstituto", "<CAMPOSUBSTITUTO>TRUNC(CODNAT / 100)</CAMPOSUBSTITUTO><GRAU>1</GRAU>",
					"<CODMETA>165001</CODMETA><CODCAMPO>NATUREZA</CODCAMPO>"));
			// The substitute is stored with each blank turned into an underscore: TRUNC(CODNAT /
			// 100) becomes TRUNC(CODNAT_/_100).
			assertEquals("TRUNC(CODNAT_/_100)", value("SELECT CAMPOSUBSTITUTO FROM TGMSUB WHERE CODMETA = 165001"));
			// TRUNC(CODNAT) on field PROJETO with degree 1 is refused as a substitute.
			assertEquals("O campo substituto informado não é válido para um campo de grau diferente de zero.", failXml("CRUDServiceProvider.saveRecord",
					save("CampoSubstituto", "<CAMPOSUBSTITUTO>TRUNC(CODNAT)</CAMPOSUBSTITUTO><GRAU>1</GRAU>", "<CODMETA>165001</CODMETA><CODCAMPO>PROJETO</CODCAMPO>")));
		} finally {
			sql("DELETE FROM TGMSUB WHERE CODMETA = 165001", "DELETE FROM TGMCFG WHERE CODMETA = 165001");
		}
	}

	@Test
	public void aGoalOfManyPeriodsDropsTheLogOfItsSingleIntervalLimits() throws Exception {
		// The goal has PERIODO 1 and one log row of single-interval limits. Saving the
		// configuration must leave no log rows for it.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO, PERIODO, EMPRESA) VALUES (215001, 'META 215001', 'N', 1, 1)",
				"INSERT INTO LOGLIMITACOESINTERVALOUNICO (CODMETA, DTALTER, CODUSU) VALUES (215001, CURRENT_TIMESTAMP, 0)");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ConfiguracaoMeta", "<DESCRMETA>META MENSAL</DESCRMETA>", "<CODMETA>215001</CODMETA>"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM LOGLIMITACOESINTERVALOUNICO WHERE CODMETA = 215001")).intValue());
		} finally {
			sql("DELETE FROM LOGLIMITACOESINTERVALOUNICO WHERE CODMETA = 215001", "DELETE FROM TGMCFG WHERE CODMETA = 215001");
		}
	}

	@Test
	public void aRemovedCteLineOfANoteTakesItsItems() throws Exception {
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (215001, 1, 'C', 'A')", "INSERT INTO TGFNCT (NUNOTA, SEQUENCIA) VALUES (215001, 1)",
				"INSERT INTO RELACAOITEMCTE (NUNOTA, SEQNOTA) VALUES (215001, 1)");
		try {
			callXml("CRUDServiceProvider.removeRecord", remove("NotaConhecimentoTransporte", "<NUNOTA>215001</NUNOTA><SEQUENCIA>1</SEQUENCIA>"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM RELACAOITEMCTE WHERE NUNOTA = 215001")).intValue());
		} finally {
			sql("DELETE FROM RELACAOITEMCTE WHERE NUNOTA = 215001", "DELETE FROM TGFNCT WHERE NUNOTA = 215001", "DELETE FROM TGFCAB WHERE NUNOTA = 215001");
		}
	}

	@Test
	public void removedCollectionRulerTakesItsEvents() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ReguaCobranca", "<DESCREGUA>REGUA 165001</DESCREGUA>", "<CODREGUA>165001</CODREGUA>"));
			// Two events are inserted by SQL under the ruler saved above. Removing the ruler must
			// delete them too.
			sql("INSERT INTO TGFECB (CODREGUA, CODEVENTO, TIPO) VALUES (165001, 1, 1)", "INSERT INTO TGFECB (CODREGUA, CODEVENTO, TIPO) VALUES (165001, 2, 1)");
			callXml("CRUDServiceProvider.removeRecord", remove("ReguaCobranca", "<CODREGUA>165001</CODREGUA>"));
			assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGFECB WHERE CODREGUA = 165001")).longValue());
		} finally {
			// Events are deleted before their ruler, in case the removal under test did not take
			// them.
			sql("DELETE FROM TGFECB WHERE CODREGUA = 165001", "DELETE FROM TGFRCB WHERE CODREGUA = 165001");
		}
	}
}
