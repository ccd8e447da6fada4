/*
 * Checks two ProducaoCardSP card services, each of which takes its company from a card
 * configuration row in TSICFG under CODUSU 0 and answers a chartData array. Each test writes that
 * row and adds data for the chosen company and for a second company whose data must stay out. It
 * then calls the service, reads the array and removes the configuration in its finally block.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** J92: the production card counts the process instances of each status, of the plants of the chosen company. */
public class ProducaoCardSPTest extends JobTestCase {

	@Test
	public void countsTheProductionOrdersOfEachStatusOfTheChosenCompany() throws Exception {
		// MERGE keyed on CHAVE, TIPO and CODUSU replaces any configuration already stored. Plant
		// 9201 belongs to company 9201 and plant 9202 to company 9202, so only the instances of
		// process 9201 may be counted.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.statusOP', 'T', 0, '{\"empresa\":\"9201\"}')",
				"INSERT INTO TPRPLP (CODPLP, CODEMP) VALUES (9201, 9201)",
				"INSERT INTO TPRPLP (CODPLP, CODEMP) VALUES (9202, 9202)",
				"INSERT INTO PROCESSOPRODUTIVO (IDPROC, CODPLP) VALUES (9201, 9201)",
				"INSERT INTO PROCESSOPRODUTIVO (IDPROC, CODPLP) VALUES (9202, 9202)",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (9201, 9201, 'F')",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (9202, 9201, 'F')",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (9203, 9201, 'C2')",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (9204, 9201, 'A')",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (9205, 9202, 'F')");
		try {
			JsonArray chart = call("ProducaoCardSP.getIndicadorStatusOpAtual", "{}").getAsJsonArray("chartData");
			// Ten entries come back although only three statuses have instances, so statuses with
			// none are still listed, as C with zero shows.
			assertEquals(10, chart.size());
			Map<String, Integer> porStatus = new HashMap<String, Integer>();
			for (JsonElement e : chart) {
				JsonObject item = e.getAsJsonObject();
				porStatus.put(item.get("status").getAsString(), item.get("value").getAsInt());
			}
			// F counts 2, not 3: instance 9205 is also F but hangs from plant 9202 of the other
			// company.
			assertEquals(Integer.valueOf(2), porStatus.get("F"));
			assertEquals(Integer.valueOf(1), porStatus.get("A"));
			assertEquals(Integer.valueOf(1), porStatus.get("C2"));
			assertEquals(Integer.valueOf(0), porStatus.get("C"));
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.evo.cards.statusOP' AND CODUSU = 0");
		}
	}

	@Test
	public void ranksTheRawMaterialsInStockOfTheChosenCompany() throws Exception {
		// Both products are raw materials (USOPROD 'M'). Company 9211 holds 50 of ACO and 5 of
		// TINTA, and company 9212 holds 100 of TINTA, which must not be added in.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.topMPMenorEstoque', 'T', 0, '{\"empresa\":\"9211\"}')",
				"INSERT INTO TPRPLP (CODPLP, CODEMP) VALUES (9211, 9211)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, CODVOL) VALUES (9211, 'ACO', 'M', 'KG')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, CODVOL) VALUES (9212, 'TINTA', 'M', 'LT')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (9211, 9211, 1, ' ', 0, 'P', 50)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (9211, 9212, 1, ' ', 0, 'P', 5)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (9212, 9212, 1, ' ', 0, 'P', 100)");
		try {
			// 'menor' ranks the smallest stock first, TINTA with 5 and then ACO with 50; had the
			// 100 of company 9212 been summed in, TINTA would have 105 and come second.
			JsonArray chart = call("ProducaoCardSP.getTopMPEstoque", "{\"params\": {\"TIPO\": \"menor\"}}").getAsJsonArray("chartData");
			assertEquals(9212, chart.get(0).getAsJsonObject().get("codigo").getAsInt());
			assertEquals(5, chart.get(0).getAsJsonObject().get("value").getAsInt());
			assertEquals(9211, chart.get(1).getAsJsonObject().get("codigo").getAsInt());
			// the largest stocks first, under the card's own configuration
			sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.topMPMaiorEstoque', 'T', 0, '{\"empresa\":\"9211\"}')");
			// 'maior' takes its company from the topMPMaiorEstoque key and ranks ACO (50) above
			// TINTA (5).
			chart = call("ProducaoCardSP.getTopMPEstoque", "{\"params\": {\"TIPO\": \"maior\"}}").getAsJsonArray("chartData");
			assertEquals(9211, chart.get(0).getAsJsonObject().get("codigo").getAsInt());
			assertEquals(9212, chart.get(1).getAsJsonObject().get("codigo").getAsInt());
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE IN ('br.com.meldaria.evo.cards.topMPMenorEstoque', 'br.com.meldaria.evo.cards.topMPMaiorEstoque') AND CODUSU = 0", "DELETE FROM TGFEST WHERE CODEMP IN (9211, 9212)",
					"DELETE FROM TGFPRO WHERE CODPROD IN (9211, 9212)", "DELETE FROM TPRPLP WHERE CODPLP = 9211");
		}
	}
}
