package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** J47: the financial details of a budget release show each apportionment's share of the title. */
public class LiberacaoLimitesOrcamentariosSPTest extends JobTestCase {

	@Test
	public void detailsTheTitleByItsApportionment() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (4701, 'FORNECEDOR')", "INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (4701, 'ALUGUEL')",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (4702, 'LIMPEZA')", "INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (4701, 'ADM')",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO) VALUES (4701, 'SEDE')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODNAT, CODCENCUS, CODPROJ, NUMNOTA) "
						+ "VALUES (4701, 1, 4701, DATE '2026-12-01', DATE '2026-12-20', 1000, -1, 4701, 4701, 4701, 47)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODSITE, CODPARC, PERCRATEIO) VALUES ('F', 4701, 4701, 4701, 4701, 0, 4701, 60)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODSITE, CODPARC, PERCRATEIO) VALUES ('F', 4701, 4702, 4701, 4701, 0, 4701, 40)");
		JsonArray linhas = call("LiberacaoLimitesOrcamentariosSP.getDetalhesFinanceiro",
				"{\"nuFin\":4701,\"loadRecordsRequest\":{\"entityName\":\"Financeiro\",\"fields\":[\"CODNAT\",\"VLRDESDOB\"]}}").getAsJsonArray("result");
		assertEquals(2, linhas.size());
		Map<String, BigDecimal> valorPorNatureza = new HashMap<String, BigDecimal>();
		for (JsonElement linha : linhas) {
			valorPorNatureza.put(linha.getAsJsonArray().get(0).getAsString(), new BigDecimal(linha.getAsJsonArray().get(1).getAsString()));
			// the default of nullValue(RAT.PERCRATEIO, 100) stays a number: the share is a plain number, not thousands of digits
			assertTrue(linha.getAsJsonArray().get(1).getAsString(), linha.getAsJsonArray().get(1).getAsString().length() < 40);
		}
		assertEquals(0, new BigDecimal(600).compareTo(valorPorNatureza.get("4701")));
		assertEquals(0, new BigDecimal(400).compareTo(valorPorNatureza.get("4702")));
	}
}
