package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J48, commercial goals: the plan loads the goal's values per month as receipts, expenses or quantities, and a previous
 * year's plan is copied into the year being planned; a saved scenario's values load back into the plan. */
public class PlanejamentoOrcamentarioComercialTest extends JobTestCase {

	private static final String RESOURCE = "br.com.meldaria.com.cfg.planejamentoOrcamentario";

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
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA) VALUES (4830, 'VENDAS', 4, 1)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, PREVREC, REALREC, PREVDESP, REALDESP, QTDPREV, QTDREAL)"
						+ " VALUES (4830, DATE '2024-03-01', 1, 700, 250, 10, 5, 7, 3)");
		try {
			JsonObject receitas = linhaDaEmpresa("R");
			assertEquals(700, receitas.get("PREVISTO3").getAsInt());
			assertEquals(245, receitas.get("REALIZADO3").getAsInt());
			assertEquals(10, linhaDaEmpresa("D").get("PREVISTO3").getAsInt());
			JsonObject quantidades = linhaDaEmpresa("Q");
			assertEquals(7, quantidades.get("PREVISTO3").getAsInt());
			assertEquals(3, quantidades.get("REALIZADO3").getAsInt());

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
			call("PlanejamentoOrcamentarioNewSP.salvarCenario", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.salvarCenario\",\"resourceID\":\"" + RESOURCE
					+ "\",\"requestBody\":{\"params\":{\"codMeta\":4831,\"ano\":2024,\"mes\":1,\"qtdPeriodo\":12,\"isSemanalOrDiaria\":false,\"detalhe\":\"EMPRESA\","
					+ "\"filter\":{},\"dados\":{\"NOMECENARIO\":\"OTIMISTA\"},\"rows\":[{\"pk\":\"1\",\"analitico\":\"S\",\"recDesp\":\"R\",\"PREVISTO3\":800}]}}}");
			int cenario = ((Number) value("SELECT CODCENARIO FROM TGMFCT WHERE CODMETA = 4831 AND NOMECENARIO = 'OTIMISTA'")).intValue();
			JsonObject linha = null;
			for (JsonElement e : call("PlanejamentoOrcamentarioNewSP.carregarPlanejamento", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.carregarPlanejamento\","
					+ "\"resourceID\":\"" + RESOURCE + "\",\"requestBody\":{\"param\":{\"filter\":{},\"codMeta\":4831,\"ano\":\"2024\",\"recDesp\":\"R\","
					+ "\"detalhe\":\"EMPRESA\",\"cenarios\":{\"params\":{\"codCenarios\":[" + cenario + "],\"codMeta\":4831,\"codUsuario\":0}}}}}").getAsJsonArray("dados")) {
				if ("1".equals(e.getAsJsonObject().get("pk").getAsString())) {
					linha = e.getAsJsonObject();
				}
			}
			assertEquals(800, linha.get("PREVISTO3").getAsInt());
		} finally {
			sql("DELETE FROM DETAILMETAFORECAST WHERE CODMETA = 4831", "DELETE FROM TGMFCT WHERE CODMETA = 4831", "DELETE FROM TGMCFG WHERE CODMETA = 4831");
		}
	}
}
