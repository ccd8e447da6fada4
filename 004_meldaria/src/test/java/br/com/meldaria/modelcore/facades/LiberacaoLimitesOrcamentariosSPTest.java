/*
 * Tests the budget release service over a monthly goal 4748 that orcamento() builds. The goal has
 * a result centre under a parent centre, each with its own responsible user, two planned months,
 * and limits of user 4748 for events 33 and 34. Requests are TGMTRA rows built by pedido(); each
 * test seeds its own, calls the service with JSON, and reads the status, approver and debit rows
 * back. The @After method deletes every row keyed 4748 after each test, whether or not that test
 * called orcamento().
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** J47: budget releases: the financial details, the accumulated view, releasing within and over the limit, a transfer from another month, refusing,
 * the realized update. */
public class LiberacaoLimitesOrcamentariosSPTest extends JobTestCase {

	/**
	 * A credentials fragment spliced into each request body; it names LIB4748, the user 4748 that
	 * orcamento() inserts.
	 */
	private static final String LIBERADOR = "\"souLiberador\":\"N\",\"usuario\":\"LIB4748\",\"senha\":\"\u00a4SEGREDO\"";

	/** A monthly budget goal 4748 of result centre 4748 and nature 4748, planned for two months, and an approver. */
	private static void orcamento() throws Exception {
		// A mask parameter is inserted only when user 0 lacks it (the NOT EXISTS guard), so an
		// existing value is kept and repeated runs do not hit a duplicate key; the cleanup leaves
		// these rows alone.
		for (String mascara : new String[] { "grupoproduto", "centro.resultado", "natureza", "projeto", "perfil", "regiao" }) {
			sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) SELECT 'mge.mascara." + mascara + "', 0, 'T', '99.99.99' FROM DUAL"
					+ " WHERE NOT EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'mge.mascara." + mascara + "' AND CODUSU = 0)");
		}
		// Centre 4748 (responsible 4748) sits under centre 4747 (responsible 4747). The first
		// month plans 500, the second 1000 plus a 100 supplement; user 4748's limit is 1000 of
		// type V for event 33 and of type M for event 34.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, CENTRORESULTADO, NATUREZA, ATIVO, TIPMETA, TIPODATA) VALUES (4748, 'ORCAMENTO', 4, 1, 1, 'S', 'F', 'N')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO, CODGRUPO) VALUES (4747, 'DIR4747', 'X', 0)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO, CODGRUPO) VALUES (4748, 'LIB4748', 'SEGREDO', 0)",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, GRAU, CODUSURESP) VALUES (4747, 'DIRETORIA', 1, 4747)",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, GRAU, CODUSURESP, CODCENCUSPAI) VALUES (4748, 'ADM', 2, 4748, 4747)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODCENCUS, CODNAT, PREVDESP, SUPLEMENTODESP, REALDESP) VALUES (4748, DATE '2026-11-01', 4748, 4748, 500, 0, 0)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODCENCUS, CODNAT, PREVDESP, SUPLEMENTODESP, REALDESP) VALUES (4748, DATE '2026-12-01', 4748, 4748, 1000, 100, 0)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, LIMITE, TIPOLIMITE, TIPOEVENTO) VALUES (4748, 0, 33, 1000, 'V', 'V')",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, LIMITE, TIPOLIMITE, TIPOEVENTO) VALUES (4748, 0, 34, 1000, 'M', 'V')");
	}

	@After
	public void apagaOrcamento() throws Exception {
		// Deletes requests before the goal rows and configuration they point to, and centres
		// before the users they name as responsible.
		sql("DELETE FROM TGMTRA WHERE CODMETA = 4748", "DELETE FROM TGMMET WHERE CODMETA = 4748", "DELETE FROM TGMCFG WHERE CODMETA = 4748",
				"DELETE FROM TGMTME WHERE CODMETA = 4748", "DELETE FROM TGFFIN WHERE NUFIN = 4748", "DELETE FROM TSICUS WHERE CODCENCUS IN (4747, 4748)",
				"DELETE FROM TSILIM WHERE CODUSU = 4748", "DELETE FROM TSIUSU WHERE CODUSU IN (4747, 4748)");
	}

	/** A release request of the goal, result centre and nature 4748. */
	private static String pedido(int numTransf, String dtRef, String tipo, String status, int valor, int sinal, int grau) {
		// NUNOTA, NUFIN and every code column besides goal, centre and nature are 0; the tests
		// pass sinal -1 for debit rows and choose the level through grau.
		return "INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, CODMETA, DTREF, CODCENCUS, CODNAT, TIPO, STATUS, VALOR, SINAL, NUNOTA, NUFIN,"
				+ " CODEMP, CODPROD, CODGRUPOPROD, CODLOCAL, CODPROJ, CODREG, CODGER, CODVEND, CODPARC, CODUF, CODCID, CODPAIS, CODTIPPARC, CODGRUPONAT, GRAU)"
				+ " VALUES (" + numTransf + ", 1, 1, 4748, DATE '" + dtRef + "', 4748, 4748, '" + tipo + "', '" + status + "', " + valor + ", " + sinal
				+ ", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, " + grau + ")";
	}

	@Test
	public void accumulatedViewSumsPlannedCommittedAndPendingOfTheMonthAndYear() throws Exception {
		orcamento();
		// In the second month: 200 committed and approved (C, A), 50 pending (S, P) and 70 refused
		// (S, R).
		sql(pedido(47481, "2026-12-01", "C", "A", 200, 1, 0), pedido(47482, "2026-12-01", "S", "P", 50, 1, 1), pedido(47483, "2026-12-01", "S", "R", 70, 1, 1));
		JsonObject acumulado = call("LiberacaoLimitesOrcamentariosSP.exibirAcumulado",
				"{\"params\":{\"codMeta\":4748,\"dtRef\":\"01/12/2026\",\"codCenCus\":4748,\"codNat\":4748}}").getAsJsonObject("ACUMULADO");
		assertEquals(1000, acumulado.get("vlrPrev").getAsInt());
		assertEquals(100, acumulado.get("vlrSuplem").getAsInt());
		assertEquals(200, acumulado.get("vlrComprom").getAsInt());
		// the refused request is no longer pending
		assertEquals(50, acumulado.get("vlrPend").getAsInt());
		// Balance: 1000 planned + 100 supplement - 200 committed = 900; the pending 50 is not
		// subtracted.
		assertEquals(900, acumulado.get("vlrSaldo").getAsInt());
		// Year plan: 500 + 1000 = 1500, without the 100 supplement.
		assertEquals(1500, acumulado.get("vlrPrevAno").getAsInt());
	}

	@Test
	public void anAnticipationTakesTheBalanceOfTheLaterMonthsAndIsApproved() throws Exception {
		orcamento();
		// An anticipation (A) of 300 in the first month, pending, at level 1.
		sql(pedido(47484, "2026-11-01", "A", "P", 300, 1, 1));
		call("LiberacaoLimitesOrcamentariosSP.liberar", "{\"params\":{\"nuTransf\":47484,\"sequencia\":1,\"seqItem\":1," + LIBERADOR + "}}");
		assertEquals("A", value("SELECT STATUS FROM TGMTRA WHERE NUMTRANSF = 47484 AND SEQUENCIA = 1"));
		assertEquals(4748, ((Number) value("SELECT CODUSULIB FROM TGMTRA WHERE NUMTRANSF = 47484 AND SEQUENCIA = 1")).intValue());
		// the December budget gives the 300, and its debit is approved with the request
		assertEquals("A", value("SELECT STATUS FROM TGMTRA WHERE NUMTRANSF = 47484 AND SINAL = -1 AND DTREF = DATE '2026-12-01' AND VALOR = 300"));
		// an approved request is not released twice
		assertEquals("Libera\u00e7\u00e3o j\u00e1 est\u00e1 aprovada!", call("LiberacaoLimitesOrcamentariosSP.liberar",
				"{\"params\":{\"nuTransf\":47484,\"sequencia\":1,\"seqItem\":1," + LIBERADOR + "}}", 0).get("statusMessage").getAsString());
	}

	/** An approver with an access schedule (TSIUSU.CODCARGAACESSO) that has no hours today cannot release. */
	@Test
	public void anApproverOutsideHisAccessHoursCannotRelease() throws Exception {
		orcamento();
		// Same request as in the anticipation test; only the user's access schedule differs, so
		// the refusal comes from the access check.
		sql(pedido(47484, "2026-11-01", "A", "P", 300, 1, 1), "UPDATE TSIUSU SET CODCARGAACESSO = 4748 WHERE CODUSU = 4748");
		// The whole answer is searched as text, so the message is found wherever the service puts
		// it.
		String recusa = call("LiberacaoLimitesOrcamentariosSP.liberar", "{\"params\":{\"nuTransf\":47484,\"sequencia\":1,\"seqItem\":1," + LIBERADOR + "}}", 0).toString();
		assertTrue(recusa, recusa.contains("Fora do hor\u00e1rio de acesso previsto para esse usu\u00e1rio."));
	}

	@Test
	public void overTheMonthlyLimitTheRequestGoesToTheParentCentresApprover() throws Exception {
		orcamento();
		// Request 47485 of 900 is already approved by 4748, with DTALTER now; the new pending 200
		// at level 2 would take his approvals to 1100, over his type M limit of 1000.
		sql(pedido(47485, "2026-12-01", "S", "A", 900, 1, 1), "UPDATE TGMTRA SET CODUSULIB = 4748, DTALTER = SYSDATE WHERE NUMTRANSF = 47485",
				pedido(47486, "2026-12-01", "S", "P", 200, 1, 2));
		// alterou S is sent along; the request ends with status 1 and approver 4747, the parent
		// centre's responsible.
		call("LiberacaoLimitesOrcamentariosSP.liberar", "{\"params\":{\"nuTransf\":47486,\"sequencia\":1,\"seqItem\":1," + LIBERADOR + ",\"alterou\":\"S\"}}");
		assertEquals("1", value("SELECT STATUS FROM TGMTRA WHERE NUMTRANSF = 47486"));
		assertEquals(4747, ((Number) value("SELECT CODUSULIB FROM TGMTRA WHERE NUMTRANSF = 47486")).intValue());
	}

	@Test
	public void theParentCentresApproverOfAnotherCompanyIsNotTheRequestsApprover() throws Exception {
		orcamento();
		// TSICEU binds centre 4747 to company 4749 and user 4749; that company does not match the
		// request, so this binding does not replace 4747.
		sql("INSERT INTO TSICEU (CODCENCUS, CODEMP, CODUSU) VALUES (4747, 4749, 4749)",
				pedido(47485, "2026-12-01", "S", "A", 900, 1, 1), "UPDATE TGMTRA SET CODUSULIB = 4748, DTALTER = SYSDATE WHERE NUMTRANSF = 47485",
				pedido(47486, "2026-12-01", "S", "P", 200, 1, 2));
		try {
			// the request belongs to no note and no title (company 0): the centre's own approver stands
			call("LiberacaoLimitesOrcamentariosSP.liberar", "{\"params\":{\"nuTransf\":47486,\"sequencia\":1,\"seqItem\":1," + LIBERADOR + ",\"alterou\":\"S\"}}");
			assertEquals(4747, ((Number) value("SELECT CODUSULIB FROM TGMTRA WHERE NUMTRANSF = 47486")).intValue());
		} finally {
			sql("DELETE FROM TSICEU WHERE CODCENCUS = 4747");
		}
	}

	@Test
	public void realizedUpdateBooksTheMonthsTitlesOnTheGoal() throws Exception {
		orcamento();
		// TGMTME links operation type 4748 to the goal as a non-commitment expense (RECDESP -1),
		// and the second month's goal row is moved to the current month so that a title negotiated
		// today falls in it.
		sql("INSERT INTO TGMTME (CODMETA, CODTIPOPER, COMPROMISSO, RECDESP) VALUES (4748, 4748, 'N', -1)",
				"MERGE INTO TGFNAT (CODNAT, DESCRNAT) KEY (CODNAT) VALUES (4748, 'MATERIAL')",
				"MERGE INTO TGFPAR (CODPARC, NOMEPARC) KEY (CODPARC) VALUES (4748, 'FORNECEDOR')",
				"UPDATE TGMMET SET DTREF = CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE) WHERE CODMETA = 4748 AND DTREF = DATE '2026-12-01'",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODNAT, CODCENCUS, CODPROJ, CODTIPOPER, PROVISAO)"
						+ " VALUES (4748, 1, 4748, TRUNC(SYSDATE), TRUNC(SYSDATE), 300, -1, 4748, 4748, 0, 4748, 'N')");
		// Exactly one goal row is updated, the one whose REALDESP must become the title's 300.
		assertEquals(1, call("LiberacaoLimitesOrcamentariosSP.atualizarRealizado", "{\"params\":{\"codMeta\":4748}}").get("LINHASATUALIZADAS").getAsInt());
		// compareTo is used because BigDecimal.equals also compares scale, so 300 and 300.00 would
		// differ.
		assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) value("SELECT REALDESP FROM TGMMET WHERE CODMETA = 4748 AND DTREF = CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE)")));
	}

	@Test
	public void detailsTheTitleByItsApportionment() throws Exception {
		// Title 4701 of 1000 is apportioned 60% to nature 4701 and 40% to nature 4702.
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
			// Each result row is an array ordered like the requested fields: CODNAT, then
			// VLRDESDOB.
			valorPorNatureza.put(linha.getAsJsonArray().get(0).getAsString(), new BigDecimal(linha.getAsJsonArray().get(1).getAsString()));
			// the default of nullValue(RAT.PERCRATEIO, 100) stays a number: the share is a plain number, not thousands of digits
			assertTrue(linha.getAsJsonArray().get(1).getAsString(), linha.getAsJsonArray().get(1).getAsString().length() < 40);
		}
		// 1000 × 60% = 600 and 1000 × 40% = 400.
		assertEquals(0, new BigDecimal(600).compareTo(valorPorNatureza.get("4701")));
		assertEquals(0, new BigDecimal(400).compareTo(valorPorNatureza.get("4702")));
	}

	/** A transfer request may be transferred, and confirmed from another month it takes its value there and is approved. */
	@Test
	public void aConfirmedTransferDebitsTheSourceMonthAndApprovesTheRequest() throws Exception {
		orcamento();
		// A transfer (T) of 300, pending in the second month; a limit for event 35 is added for
		// user 4748.
		sql(pedido(47487, "2026-12-01", "T", "P", 300, 1, 1), "INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, LIMITE, TIPOLIMITE, TIPOEVENTO) VALUES (4748, 0, 35, 1000, 'V', 'V')");
		assertEquals("S", call("LiberacaoLimitesOrcamentariosSP.podeTransferir", "{\"params\":{\"nuTransf\":47487,\"sequencia\":1,\"seqItem\":1," + LIBERADOR + "}}")
				.get("podeTransferir").getAsString());
		// The source row names the same goal, centre and nature with a 300 transfer value;
		// CONTROLE and MARCA are single spaces.
		String fonte = "{\"CODMETA\":4748,\"CODCENCUS\":4748,\"CODNAT\":4748,\"CONTROLE\":\" \",\"MARCA\":\" \",\"VLRTRANSF\":300}";
		call("LiberacaoLimitesOrcamentariosSP.confirmar", "{\"numTransf\":47487,\"sequencia\":1,\"seqItem\":1,\"dtRef\":\"01/11/2026\",\"saldo\":300,"
				+ LIBERADOR + ",\"records\":[" + fonte + "]}");
		// One string holds the request's status, then the first month's row as TIPO, SINAL and
		// VALOR: 'A T-1:300' means approved, with a 300 debit of type T taken there.
		assertEquals("A T-1:300", value("SELECT MAX(CASE WHEN SEQUENCIA = 1 THEN STATUS END) || ' ' || MAX(CASE WHEN DTREF = DATE '2026-11-01' THEN TIPO || SINAL || ':' || CAST(VALOR AS INT) END)"
				+ " FROM TGMTRA WHERE NUMTRANSF = 47487"));
	}

	/** A refused request is marked refused by its approver, loses the debits it took from other months, and cannot be refused twice. */
	@Test
	public void aRefusedRequestLosesItsDebitsAndIsNotRefusedTwice() throws Exception {
		orcamento();
		// Request 47486 anticipates 300 in the first month and already holds a pending 300 debit
		// from the second month at sequence 2.
		sql(pedido(47486, "2026-11-01", "A", "P", 300, 1, 1), "INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, CODMETA, DTREF, CODCENCUS, CODNAT, TIPO, STATUS,"
				+ " VALOR, SINAL) VALUES (47486, 2, 1, 4748, DATE '2026-12-01', 4748, 4748, 'A', 'P', 300, -1)");
		String negar = "{\"params\":{\"nuTransf\":47486,\"sequencia\":1,\"seqItem\":1," + LIBERADOR + "}}";
		call("LiberacaoLimitesOrcamentariosSP.negar", negar);
		// Status R, approver 4748 and a row count of 1, which shows the sequence 2 debit was
		// deleted.
		assertEquals("R 4748 1", value("SELECT STATUS || ' ' || CODUSULIB || ' ' || (SELECT COUNT(*) FROM TGMTRA WHERE NUMTRANSF = 47486) FROM TGMTRA"
				+ " WHERE NUMTRANSF = 47486 AND SEQUENCIA = 1"));
		// The same refusal sent again answers with a message instead of acting twice.
		assertEquals("Libera\u00e7\u00e3o j\u00e1 est\u00e1 negada!", call("LiberacaoLimitesOrcamentariosSP.negar", negar, 0).get("statusMessage").getAsString());
	}
}
