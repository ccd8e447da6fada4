/*
 * Drives the budget transfer service through JSON calls. The first test reads back the planning
 * offered for a goal planned by nature. The second confirms a transfer between two natures of one
 * goal and checks its credit and debit rows by transfer number. It then sees the reversal refused
 * or allowed depending on spent value, and finally turns on balance moves between natures. After
 * each parameter change the parameter caches are cleared so the service reads the new value.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** J50: a budget transfer offers the dimensions the goal is planned by, with the values the goal holds. */
public class TransferenciaOrcamentariaSPTest extends JobTestCase {

	@Test
	public void offersTheGoalsDimensionsAndValues() throws Exception {
		// Goal 5001 gets PERIODO 4, NATUREZA 1 and two monthly rows with natures 5001 and 5002,
		// which are the values every assertion below reads back.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.core.usa.cadastro.marcas', 0, 'L', 'N')",
				"INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, NATUREZA) VALUES (5001, 'DESPESAS', 4, 1)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODNAT, PREVDESP) VALUES (5001, DATE '2026-01-01', 5001, 100)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODNAT, PREVDESP) VALUES (5001, DATE '2026-02-01', 5002, 100)");
		JsonObject planejamento = call("TransferenciaOrcamentariaSP.carregarPlanejamentoMeta", "{\"param\":{\"codMeta\":5001}}")
				.getAsJsonObject("filtrosEntidades");
		assertEquals(4, planejamento.getAsJsonObject("periodo").get("periodo").getAsInt());
		// NATUREZA is the only dimension column the configuration row sets, so exactly one filter,
		// on CODNAT, is expected.
		assertEquals(1, planejamento.getAsJsonArray("filtros").size());
		assertEquals("CODNAT", planejamento.getAsJsonArray("filtros").get(0).getAsJsonObject().get("fieldMET").getAsString());
		// A TreeSet sorts the offered values and drops repeats, so the check does not depend on
		// the order the service returns them in.
		Set<String> naturezas = new TreeSet<String>();
		for (JsonElement valor : planejamento.getAsJsonArray("dataProvider")) {
			naturezas.add(valor.getAsJsonObject().get("data").getAsString());
		}
		assertEquals("[5001, 5002]", naturezas.toString());
	}

	/** A confirmed transfer credits the destination goal with the total and debits each origin; its reversal removes them. */
	@Test
	public void confirmsAndReversesATransferBetweenGoals() throws Exception {
		// Values for the eighteen dimension columns after PREVDESP, shared by both goal rows so
		// that the rows differ only in nature; CONTROLE and MARCA get a single space.
		String dimensoes = "0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ' ', ' ', 0, 0";
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, NATUREZA) VALUES (5021, 'DESPESAS 5021', 4, 1)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODNAT, PREVDESP, CODEMP, CODPROD, CODGRUPOPROD, CODLOCAL, CODPROJ, CODCENCUS, CODREG, CODGER, CODVEND, CODPARC,"
						+ " CODUF, CODCID, CODPAIS, CODTIPPARC, CONTROLE, MARCA, CODGRUPONAT, DIA) VALUES (5021, DATE '2026-01-01', 5021, 100, " + dimensoes + ")",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODNAT, PREVDESP, CODEMP, CODPROD, CODGRUPOPROD, CODLOCAL, CODPROJ, CODCENCUS, CODREG, CODGER, CODVEND, CODPARC,"
						+ " CODUF, CODCID, CODPAIS, CODTIPPARC, CONTROLE, MARCA, CODGRUPONAT, DIA) VALUES (5021, DATE '2026-01-01', 5022, 100, " + dimensoes + ")");
		String meta = "\"CODMETA\":5021,\"DTREF\":\"01/01/2026\",\"CONTROLE\":\" \",\"MARCA\":\" \"";
		// Moves 30 from nature 5021 to 5022; the destination must get a SINAL 1 row and the origin
		// a SINAL -1 row, both under one NUTVO.
		call("TransferenciaOrcamentariaSP.confirmarTransferenciaOrcamentaria", "{\"param\":{\"periodo\":{\"periodo\":4},\"metaDestino\":{" + meta
				+ ",\"CODNAT\":5022},\"metasOrigem\":[{" + meta + ",\"CODNAT\":5021,\"VLRTRANSF\":30}]}}");
		Object nuTvo = value("SELECT NUTVO FROM TRANSFERENCIAVERBAORCAMENTO WHERE CODMETA = 5021");
		// compareTo ignores scale where BigDecimal.equals does not, so a stored 30.00 still
		// matches 30.
		assertEquals(0, new java.math.BigDecimal(30).compareTo((java.math.BigDecimal) value("SELECT VALOR FROM TGMTRA WHERE NUTVO = ? AND CODNAT = 5022 AND SINAL = 1", nuTvo)));
		assertEquals(0, new java.math.BigDecimal(30).compareTo((java.math.BigDecimal) value("SELECT VALOR FROM TGMTRA WHERE NUTVO = ? AND CODNAT = 5021 AND SINAL = -1", nuTvo)));
		// a credit already spent by the destination is not reversed
		sql("UPDATE TGMMET SET REALDESP = 100 WHERE CODMETA = 5021 AND CODNAT = 5022");
		// The reversal must be refused while the destination shows REALDESP 100 against its
		// planned 100.
		assertTrue(call("TransferenciaOrcamentariaSP.estornarTransferenciaOrcamentaria", "{\"param\":{\"NUTVO\":" + nuTvo + "}}", 0)
				.get("statusMessage").getAsString().contains("Estorno proibido"));
		sql("UPDATE TGMMET SET REALDESP = NULL WHERE CODMETA = 5021 AND CODNAT = 5022");
		// With the spent value cleared, the same reversal succeeds and must delete both movement
		// rows and the transfer header.
		call("TransferenciaOrcamentariaSP.estornarTransferenciaOrcamentaria", "{\"param\":{\"NUTVO\":" + nuTvo + "}}");
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGMTRA WHERE NUTVO = ?", nuTvo)).longValue());
		assertEquals(null, value("SELECT NUTVO FROM TRANSFERENCIAVERBAORCAMENTO WHERE NUTVO = ?", nuTvo));
		// with the balances moved between natures, a destination the goal does not plan yet is credited
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mgemodelcore.remanejamento.saldos.entre.naturezas', 0, 'L', 'S')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Nature 5023 has no goal row, but with the parameter on a credit of 20 must still be
			// written for it.
			call("TransferenciaOrcamentariaSP.confirmarTransferenciaOrcamentaria", "{\"param\":{\"periodo\":{\"periodo\":4},\"metaDestino\":{" + meta
					+ ",\"CODNAT\":5023},\"metasOrigem\":[{" + meta + ",\"CODNAT\":5021,\"VLRTRANSF\":20}]}}");
			assertEquals(0, new java.math.BigDecimal(20).compareTo((java.math.BigDecimal) value("SELECT VALOR FROM TGMTRA WHERE CODMETA = 5021 AND CODNAT = 5023 AND SINAL = 1")));
		} finally {
			// Runs even if the assertion fails, so the parameter is not left on for later tests
			// and the caches drop it.
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'mgemodelcore.remanejamento.saldos.entre.naturezas'", "DELETE FROM TGMTRA WHERE CODMETA = 5021",
					"DELETE FROM TRANSFERENCIAVERBAORCAMENTO WHERE CODMETA = 5021");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
		sql("DELETE FROM TGMMET WHERE CODMETA = 5021", "DELETE FROM TGMCFG WHERE CODMETA = 5021");
	}
}
