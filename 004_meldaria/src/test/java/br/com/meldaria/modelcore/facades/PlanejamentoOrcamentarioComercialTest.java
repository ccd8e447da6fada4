/*
 * Drives PlanejamentoOrcamentarioNewSP with JSON envelopes that name the service and RESOURCE,
 * then checks the tables the calls leave behind. TGMMET holds a goal's values per company and
 * date, and TGFPMO holds the plan being edited under a key built from RESOURCE, the goal code and
 * user 0. TGMAPO and TGMSLO hold approval requests. Each test seeds its own TGMCFG goal with a
 * distinct code and deletes the rows it touched in a finally block. Tests that read TGMMET after
 * an edit call gerarMetas first.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J48, commercial goals: the plan loads the goal's values per month as receipts, expenses or quantities, and a previous
 * year's plan is copied into the year being planned; a saved scenario's values load back into the plan, applied it is a column of its own, and restored it is the plan being edited until its changes are discarded; a plan saved by a user
 * who does not approve the goal waits as a request until one of its approvers releases it into the goal's values; a weekly or
 * daily quantity goal loads and saves its quantities by the month's weeks or days; a spreadsheet's lines enter the plan by the
 * dimension names of its structure and its zero-based periods, and the structure exports one for a screen detailing the goal by its dimension. */
public class PlanejamentoOrcamentarioComercialTest extends JobTestCase {

	/**
	 * Used as every request's resourceID, as the prefix of the TGFPMO keys
	 * (RESOURCE&!&goal&!&user) and as the base of the TSICFG screen key used by the spreadsheet
	 * test.
	 */
	private static final String RESOURCE = "br.com.meldaria.com.cfg.planejamentoOrcamentario";

	/**
	 * Loads goal 4830's 2024 plan detailed by company for the given recDesp (the tests pass R, D
	 * or Q) and returns the row whose pk is "1", company 1. It returns null when no such row comes
	 * back, so the caller's get then throws instead of failing an assertion.
	 */
	private static JsonObject linhaDaEmpresa(String recDesp) throws Exception {
		JsonObject resposta = call("PlanejamentoOrcamentarioNewSP.carregarPlanejamento", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.carregarPlanejamento\","
				+ "\"resourceID\":\"" + RESOURCE + "\",\"requestBody\":{\"param\":{\"filter\":{},\"codMeta\":4830,\"ano\":\"2024\","
				+ "\"recDesp\":\"" + recDesp + "\",\"detalhe\":\"EMPRESA\"}}}");
		for (JsonElement linha : resposta.getAsJsonArray("dados")) {
			if ("1".equals(linha.getAsJsonObject().get("pk").getAsString())) {
				return linha.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void loadsTheMonthlyPlanAsReceiptsExpensesOrQuantitiesAndCopiesItIntoTheNextYear() throws Exception {
		// A single March 2024 row for company 1 feeds month column 3. The receipt, expense and
		// quantity values all differ, so each recDesp read shows which source it used.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA) VALUES (4830, 'VENDAS', 4, 1)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, PREVREC, REALREC, PREVDESP, REALDESP, QTDPREV, QTDREAL)"
						+ " VALUES (4830, DATE '2024-03-01', 1, 700, 250, 10, 5, 7, 3)");
		try {
			JsonObject receitas = linhaDaEmpresa("R");
			assertEquals(700, receitas.get("PREVISTO3").getAsInt());
			// Realized receipts are expected to be 245, not the 250 stored in REALREC, so the load
			// derives this column rather than copying it.
			assertEquals(245, receitas.get("REALIZADO3").getAsInt());
			assertEquals(10, linhaDaEmpresa("D").get("PREVISTO3").getAsInt());
			JsonObject quantidades = linhaDaEmpresa("Q");
			assertEquals(7, quantidades.get("PREVISTO3").getAsInt());
			assertEquals(3, quantidades.get("REALIZADO3").getAsInt());

			// Copies 2024 into 2025; the next assertions expect the March forecast of 700 to be
			// carried over and the realized receipt to be left null.
			call("PlanejamentoOrcamentarioNewSP.importarPlanejamentoAnterior", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.importarPlanejamentoAnterior\","
					+ "\"resourceID\":\"" + RESOURCE + "\",\"requestBody\":{\"param\":{\"codMeta\":4830,\"ano\":2024,\"anoPlanejamento\":2025}}}");
			assertEquals(700, ((Number) value("SELECT PREVREC FROM TGMMET WHERE CODMETA = 4830 AND DTREF = DATE '2025-03-01'")).intValue());
			assertEquals(null, value("SELECT REALREC FROM TGMMET WHERE CODMETA = 4830 AND DTREF = DATE '2025-03-01'"));
		} finally {
			sql("DELETE FROM TGMMET WHERE CODMETA = 4830", "DELETE FROM TGMCFG WHERE CODMETA = 4830");
		}
	}

	@Test
	public void aSavedScenarioLoadsBackIntoThePlan() throws Exception {
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA) VALUES (4831, 'CENARIOS', 4, 1)");
		try {
			// The save uses the key params (the load uses param) and stores scenario OTIMISTA with
			// 800 in month column 3. Its generated code is then read back from TGMFCT by goal and
			// name.
			call("PlanejamentoOrcamentarioNewSP.salvarCenario", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.salvarCenario\",\"resourceID\":\"" + RESOURCE
					+ "\",\"requestBody\":{\"params\":{\"codMeta\":4831,\"ano\":2024,\"mes\":1,\"qtdPeriodo\":12,\"isSemanalOrDiaria\":false,\"detalhe\":\"EMPRESA\","
					+ "\"filter\":{},\"dados\":{\"NOMECENARIO\":\"OTIMISTA\"},\"rows\":[{\"pk\":\"1\",\"analitico\":\"S\",\"recDesp\":\"R\",\"PREVISTO3\":800}]}}}");
			int cenario = ((Number) value("SELECT CODCENARIO FROM TGMFCT WHERE CODMETA = 4831 AND NOMECENARIO = 'OTIMISTA'")).intValue();
			JsonObject linha = null;
			// The load names the scenario under cenarios, so company 1's column 3 comes from it;
			// the loop keeps the last row whose pk is "1".
			for (JsonElement e : call("PlanejamentoOrcamentarioNewSP.carregarPlanejamento", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.carregarPlanejamento\","
					+ "\"resourceID\":\"" + RESOURCE + "\",\"requestBody\":{\"param\":{\"filter\":{},\"codMeta\":4831,\"ano\":\"2024\",\"recDesp\":\"R\","
					+ "\"detalhe\":\"EMPRESA\",\"cenarios\":{\"params\":{\"codCenarios\":[" + cenario + "],\"codMeta\":4831,\"codUsuario\":0}}}}}").getAsJsonArray("dados")) {
				if ("1".equals(e.getAsJsonObject().get("pk").getAsString())) {
					linha = e.getAsJsonObject();
				}
			}
			assertEquals(800, linha.get("PREVISTO3").getAsInt());
			// applied for comparison, each scenario is a column of its own named after it
			JsonObject aplicado = call("PlanejamentoOrcamentarioNewSP.aplicarCenario", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.aplicarCenario\",\"resourceID\":\""
					+ RESOURCE + "\",\"requestBody\":{\"params\":{\"codCenarios\":[" + cenario + "],\"codMeta\":4831,\"codUsuario\":0}}}");
			// Each applied scenario adds a total field made of C, its code and PREVISTO; a
			// scenario coded 7 would give ["C7PREVISTO"].
			assertEquals("[\"C" + cenario + "PREVISTO\"]", aplicado.get("totalFields").toString());
			assertEquals("OTIMISTA", aplicado.getAsJsonArray("columnDefs").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().get("headerName").getAsString());
			// restored, the scenario becomes the plan being edited, and discarding the changes drops it
			call("PlanejamentoOrcamentarioNewSP.resgatarCenario", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.resgatarCenario\",\"resourceID\":\"" + RESOURCE
					+ "\",\"requestBody\":{\"params\":{\"codCenarios\":" + cenario + ",\"codMeta\":4831,\"codUsuario\":0}}}");
			// Here codCenarios is a single code, not a list. The restored plan is the TGFPMO row
			// keyed by RESOURCE, goal 4831 and user 0, and its CONFIG must contain the 800.
			assertTrue(value("SELECT CAST(CONFIG AS VARCHAR) FROM TGFPMO WHERE CHAVE = '" + RESOURCE + "&!&4831&!&0'").toString().contains("\"PREVISTO3\":800"));
			call("PlanejamentoOrcamentarioNewSP.descartarAlteracoes", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.descartarAlteracoes\",\"resourceID\":\"" + RESOURCE
					+ "\",\"requestBody\":{\"param\":{\"codMeta\":4831}}}");
			// The LIKE pattern matches any user's key for goal 4831, so after discarding no edited
			// plan may remain for the goal.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFPMO WHERE CHAVE LIKE '%&!&4831&!&%'")).intValue());
		} finally {
			sql("DELETE FROM TGFPMO WHERE CHAVE LIKE '%&!&4831&!&%'", "DELETE FROM TGMDFM WHERE CODMETA = 4831", "DELETE FROM TGMFCT WHERE CODMETA = 4831", "DELETE FROM TGMCFG WHERE CODMETA = 4831");
		}
	}

	@Test
	public void plansWeeklyAndDailyQuantityGoalsByTheMonthsWeeksAndDays() throws Exception {
		// Sets up two quantity goals (METAPORQTD 'S') with one seeded value each: 7 on 2024-03-03
		// for 4833 and 9 on 2024-03-05 for 4834.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA, METAPORQTD) VALUES (4833, 'SEMANAL', 1, 1, 'S')",
				"INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA, METAPORQTD) VALUES (4834, 'DIARIA', 0, 1, 'S')",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, QTDPREV, QTDREAL) VALUES (4833, DATE '2024-03-03', 1, 7, 3)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, QTDPREV, QTDREAL) VALUES (4834, DATE '2024-03-05', 1, 9, 4)");
		try {
			// Each entry gives the goal, the column expected to hold the seeded value, the column
			// to save 11 into and the date that save must reach. For 4833, columns 2 and 3 map to
			// 2024-03-03 and 2024-03-10, a week apart; for 4834 the column number is the day of
			// the month, 5 and 20.
			String[][] planos = { { "4833", "PREVISTO2", "PREVISTO3", "2024-03-10" }, { "4834", "PREVISTO5", "PREVISTO20", "2024-03-20" } };
			for (String[] p : planos) {
				JsonObject linha = null;
				// Every call sends mes 2, while every date involved falls in March 2024.
				for (JsonElement e : call("PlanejamentoOrcamentarioNewSP.carregarPlanejamento", pedido("carregarPlanejamento", "{\"param\":{\"filter\":{},\"codMeta\":"
						+ p[0] + ",\"ano\":\"2024\",\"mes\":2,\"recDesp\":\"Q\",\"detalhe\":\"EMPRESA\"}}")).getAsJsonArray("dados")) {
					if ("1".equals(e.getAsJsonObject().get("pk").getAsString())) {
						linha = e.getAsJsonObject();
					}
				}
				assertEquals(p[0].equals("4833") ? 7 : 9, linha.get(p[1]).getAsInt());
				call("PlanejamentoOrcamentarioNewSP.saveRow", pedido("saveRow", "{\"param\":{\"codMeta\":" + p[0] + ",\"ano\":\"2024\",\"mes\":2,\"detalhe\":\"EMPRESA\","
						+ "\"filter\":{},\"rows\":[{\"pk\":\"1\",\"analitico\":\"S\",\"recDesp\":\"Q\",\"" + p[2] + "\":11}]}}"));
				// gerarMetas runs after saveRow and before TGMMET is read, with the same goal,
				// year and mes.
				call("PlanejamentoOrcamentarioNewSP.gerarMetas", pedido("gerarMetas", "{\"param\":{\"codMeta\":" + p[0] + ",\"ano\":\"2024\",\"mes\":2}}"));
				assertEquals(11, ((Number) value("SELECT QTDPREV FROM TGMMET WHERE CODMETA = " + p[0] + " AND DTREF = DATE '" + p[3] + "'")).intValue());
			}
		} finally {
			sql("DELETE FROM TGMMET WHERE CODMETA IN (4833, 4834)", "DELETE FROM TGFPMO WHERE CHAVE LIKE '%&!&4833&!&%' OR CHAVE LIKE '%&!&4834&!&%'",
					"DELETE FROM TGMCFG WHERE CODMETA IN (4833, 4834)");
		}
	}

	@Test
	public void aSpreadsheetImportFillsThePlanByItsStructuresDimensionsAndPeriods() throws Exception {
		// Import structure 1 details by Empresa and targets receipts (RECDESP 'R'), with an empty
		// ESTRUTURA list.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA) VALUES (4835, 'PLANILHA', 4, 1)",
				"INSERT INTO TGFCSP (CODMETA, CODIGO, DESCRCSP, DETALHE, ESTRUTURA, TIPOESTRUTURA, RECDESP)"
						+ " VALUES (4835, 1, 'PLANILHA', '{\"entidade\":\"Empresa\",\"celCodigo\":\"A5\",\"celDesc\":\"B5\"}', '[]', 'L', 'R')");
		try {
			// A single line names company 1 through its dimension and puts 500 in periodoIndex 2.
			// Periods count from zero, so 2 is March, and gerarMetas must then write PREVREC 500
			// for 2024-03-01.
			call("PlanejamentoOrcamentarioNewSP.incluirDadosImportacaoPlanilhaOrcamentaria", pedido("incluirDadosImportacaoPlanilhaOrcamentaria",
					"{\"codMeta\":4835,\"codEstrImport\":1,\"ano\":\"2024\",\"dados\":[{\"linhas\":[{\"dimensoes\":[{\"entidade\":\"Empresa\",\"valorCodigo\":1,"
							+ "\"detalharPor\":true,\"nomeCfg\":\"EMPRESA\"}],\"valores\":[{\"periodoIndex\":2,\"valor\":500}]}]}]}"));
			call("PlanejamentoOrcamentarioNewSP.gerarMetas", pedido("gerarMetas", "{\"param\":{\"codMeta\":4835,\"ano\":\"2024\"}}"));
			assertEquals(500, ((Number) value("SELECT PREVREC FROM TGMMET WHERE CODMETA = 4835 AND CODEMP = 1 AND DTREF = DATE '2024-03-01'")).intValue());
			// the structure exports a spreadsheet only when the user's screen details the goal by the structure's dimension
			sql("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('" + RESOURCE + "_planejamento', 'T', 0, '<config><metas codMeta=\"4835\" detalhe=\"EMPRESA\"/></config>')");
			String exportar = pedido("exportarPlanilhaOrcamentaria", "{\"codMeta\":4835,\"codConfig\":1,\"chaveArquivo\":\"planilha4835\"}");
			assertEquals("Planilha gerada com sucesso.", call("PlanejamentoOrcamentarioNewSP.exportarPlanilhaOrcamentaria", exportar).get("msgRetorno").getAsString());
			sql("UPDATE TSICFG SET CONFIG = '<config><metas codMeta=\"4835\" detalhe=\"PARCEIRO\"/></config>' WHERE CHAVE = '" + RESOURCE + "_planejamento'");
			// After the screen is switched to PARCEIRO, the export is called with the extra
			// argument 0, as the refused release below is, and its reply must contain "Detalhar
			// Por diferente".
			assertTrue(call("PlanejamentoOrcamentarioNewSP.exportarPlanilhaOrcamentaria", exportar, 0).toString().contains("Detalhar Por diferente"));
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE = '" + RESOURCE + "_planejamento'","DELETE FROM TGMMET WHERE CODMETA = 4835", "DELETE FROM TGFPMO WHERE CHAVE LIKE '%&!&4835&!&%'", "DELETE FROM TGFCSP WHERE CODMETA = 4835",
					"DELETE FROM TGMCFG WHERE CODMETA = 4835");
		}
	}

	/**
	 * Wraps a request body in the envelope the calls here use; corpo is inserted as is, so it must
	 * already be valid JSON.
	 */
	private static String pedido(String servico, String corpo) {
		return "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP." + servico + "\",\"resourceID\":\"" + RESOURCE + "\",\"requestBody\":" + corpo + "}";
	}

	@Test
	public void aPlanSavedByAUserWhoIsNotAnApproverWaitsUntilAnApproverReleasesIt() throws Exception {
		// User 48320 is the goal's one approver in USUARIOLIBERADORMETA; the requests below name
		// requester 0.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA) VALUES (4832, 'APROVACAO', 4, 1)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (48320, 'APROVA48320', 0)",
				"INSERT INTO USUARIOLIBERADORMETA (CODMETA, CODUSU) VALUES (4832, 48320)");
		// Built once and sent twice below, first as the default user and then as the approver; it
		// releases request 1 of requester 0.
		String liberar = pedido("liberarReprovar", "{\"params\":{\"codMeta\":4832,\"codSolicitante\":0,\"nuSolitacao\":1,\"liberar\":true}}");
		String salvar = pedido("saveRow", "{\"param\":{\"codMeta\":4832,\"ano\":\"2024\",\"detalhe\":\"EMPRESA\","
				+ "\"filter\":{},\"rows\":[{\"pk\":\"1\",\"analitico\":\"S\",\"recDesp\":\"R\",\"PREVISTO3\":900}]}}");
		String gerar = pedido("gerarMetas", "{\"param\":{\"codMeta\":4832,\"ano\":\"2024\"}}");
		try {
			call("PlanejamentoOrcamentarioNewSP.saveRow", salvar);
			call("PlanejamentoOrcamentarioNewSP.gerarMetas", gerar);
			// After a save and gerarMetas, clearing the plan must leave no rows for the goal in
			// either TGMAPO or TGMSLO.
			call("PlanejamentoOrcamentarioNewSP.limparPlanejamento", pedido("limparPlanejamento", "{\"param\":{\"codMeta\":4832,\"ano\":2024}}"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGMAPO WHERE CODMETA = 4832")).intValue());
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGMSLO WHERE CODMETA = 4832")).intValue());

			call("PlanejamentoOrcamentarioNewSP.saveRow", salvar);
			call("PlanejamentoOrcamentarioNewSP.gerarMetas", gerar);
			// Saved again, the 900 waits in request 1 of requester 0 and does not reach TGMMET.
			assertEquals(900, ((Number) value("SELECT PREVISTO3 FROM TGMAPO WHERE CODMETA = 4832 AND CODSOLICITANTE = 0 AND NUSOLICITACAO = 1")).intValue());
			assertEquals(null, value("SELECT PREVREC FROM TGMMET WHERE CODMETA = 4832"));

			// This release is refused. The reply text serves as the assertion message, and TGMSLO
			// keeps STATUS 'P'.
			String recusa = call("PlanejamentoOrcamentarioNewSP.liberarReprovar", liberar, 0).toString();
			assertTrue(recusa, value("SELECT STATUS FROM TGMSLO WHERE CODMETA = 4832").equals("P"));

			// The user property is set only around the approver's call and cleared in finally, so
			// no later call runs as APROVA48320.
			System.setProperty("meldaria.user", "APROVA48320");
			try {
				call("PlanejamentoOrcamentarioNewSP.liberarReprovar", liberar);
			} finally {
				System.clearProperty("meldaria.user");
			}
			// Once released, the request's 900 becomes the goal's March 2024 receipt forecast and
			// the request's status becomes 'A'.
			assertEquals(900, ((Number) value("SELECT PREVREC FROM TGMMET WHERE CODMETA = 4832 AND DTREF = DATE '2024-03-01'")).intValue());
			assertEquals("A", value("SELECT STATUS FROM TGMSLO WHERE CODMETA = 4832"));
		} finally {
			// Deletes the values, requests, edited plans, approver link and user before the goal
			// row itself.
			sql("DELETE FROM TGMMET WHERE CODMETA = 4832", "DELETE FROM TGMAPO WHERE CODMETA = 4832", "DELETE FROM TGMSLO WHERE CODMETA = 4832",
					"DELETE FROM TGFPMO WHERE CHAVE LIKE '%&!&4832&!&%'", "DELETE FROM USUARIOLIBERADORMETA WHERE CODMETA = 4832",
					"DELETE FROM TSIUSU WHERE CODUSU = 48320", "DELETE FROM TGMCFG WHERE CODMETA = 4832");
		}
	}
}
