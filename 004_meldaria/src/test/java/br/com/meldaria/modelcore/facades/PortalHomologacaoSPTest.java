/*
 * Seeds two dashboards and searches by a title prefix, checking that only the matching dashboard
 * comes back and that its number is reported as the highest one shown.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J203: the solutions of this database whose title starts with the searched term are offered, with where the next page starts. */
public class PortalHomologacaoSPTest extends JobTestCase {

	@Test
	public void findsTheDashboardsOfTheSearchedTerm() throws Exception {
		sql("MERGE INTO TSIDSB (NUDSB, TITULO) KEY (NUDSB) VALUES (28071, 'VENDAS 28071 POR REGIAO')",
				"MERGE INTO TSIDSB (NUDSB, TITULO) KEY (NUDSB) VALUES (28072, 'COMPRAS 28072')");
		// "VENDAS 2807" is a prefix of the title of 28071 only; 'COMPRAS 28072' also contains
		// 2807, but not at the start, so it must be left out.
		JsonObject resultado = call("PortalHomologacaoSP.retornaDadosParaBuscaDeSolucoes", "{\"descricao\":\"VENDAS 2807\"}");
		JsonArray dashboards = resultado.getAsJsonArray("dashboards");
		assertEquals(1, dashboards.size());
		assertEquals(28071, dashboards.get(0).getAsJsonObject().get("nuDsb").getAsInt());
		assertEquals("VENDAS 28071 POR REGIAO", dashboards.get(0).getAsJsonObject().get("descricao").getAsString());
		// maiorIdDashboard comes back as a string holding the largest dashboard number shown,
		// 28071, which marks where the next page starts.
		assertEquals("28071", resultado.getAsJsonObject("ultimasSolucoesExibidas").get("maiorIdDashboard").getAsString());
	}
}
