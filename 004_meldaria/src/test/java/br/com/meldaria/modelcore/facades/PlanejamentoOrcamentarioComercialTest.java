package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J48, commercial goals: the plan loads the goal's values per month as receipts, expenses or quantities, and a previous
 * year's plan is copied into the year being planned. */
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
}
