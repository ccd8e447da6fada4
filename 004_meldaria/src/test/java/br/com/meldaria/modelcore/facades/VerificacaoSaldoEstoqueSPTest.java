/*
 * Runs the stock-check service's verify, correct and daily-rebuild calls, in that order, over one
 * product seeded in two locations. A purchase item moves 10 units into location 7901, while the
 * balances hold 4 there and 3 in location 7902, so both balance rows disagree with the movements.
 * The correction is expected to stop at the application profile error. The daily rebuild then
 * writes that day's entries.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;

import org.junit.Test;

/**
 * J79: the stock check finds the balances that differ from the items' movements; the correction ends at the application
 * profile that the stock's listener consults (the licensed checkout) on each save; the daily balances are rebuilt.
 */
public class VerificacaoSaldoEstoqueSPTest extends JobTestCase {

	/**
	 * Options shared by verificar and corrigir, so both calls work on company and product 7901
	 * with every check flag set to S. Each call appends its own request part inside the braces.
	 */
	private static final String OPCOES = "\"empresas\": \"7901\", \"produtos\": \"7901\", \"verificarEst\": \"S\", \"verificarEstTerc\": \"S\","
			+ " \"verificarEstSemLanc\": \"S\", \"verificarEstTercSemLanc\": \"S\", \"verificarReserva\": \"S\"";

	@Test
	public void findsTheBalancesThatDifferAndTheCorrectionEndsAtTheApplicationProfile() throws Exception {
		// The balance rows below reference partner 0, so that partner must exist. It is inserted
		// only if missing and deleted afterwards only in that case, leaving an existing row
		// untouched.
		boolean semParceiroZero = ((Number) value("SELECT COUNT(*) FROM TGFPAR WHERE CODPARC = 0")).intValue() == 0;
		if (semParceiroZero) {
			sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (0, 'SEM PARCEIRO')");
		}
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD) VALUES (7901, 'PREGO', 'R')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7901, 'FORNECEDOR')",
				"INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL) VALUES (7901, 'DEPOSITO')",
				"INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL) VALUES (7902, 'LOJA')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, STATUSNOTA, TIPMOV, CODTIPOPER, DTENTSAI) VALUES (7901, 7901, 7901, 'L', 'C', 7901, DATE '2024-01-10')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, ATUALESTOQUE) VALUES (7901, 1, 7901, 7901, 7901, ' ', 10, 1)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (7901, 7901, 7901, ' ', 0, 'P', 4, 0)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (7901, 7901, 7902, ' ', 0, 'P', 3, 0)");
		try {
			// Two rows are expected. Location 7901 holds 4 against 10 moved in, and location 7902
			// holds 3 with no movement at all.
			JsonArray linhas = call("VerificacaoSaldoEstoqueSP.verificar", "{" + OPCOES + ", \"loadRecordsRequest\": {\"entityName\": \"Estoque\","
					+ " \"fields\": [\"CODLOCAL\", \"ESTOQUE\", \"ESTNACENTRAL\", \"ESTSEMMOV\"]}}").getAsJsonArray("result");
			assertEquals(2, linhas.size());
			// The response of corrigir is read for its statusMessage, which must carry the
			// application profile error.
			String erro = call("VerificacaoSaldoEstoqueSP.corrigir", "{" + OPCOES + ", \"criteria\": {\"expression\": \"this.CODPROD = 7901\"}}", 0).get("statusMessage").getAsString();
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
			// Rebuilding the one day of the item for company 7901 turns its single movement of 10
			// units into ENTRADAS 10 in TGFESE.
			call("VerificacaoSaldoEstoqueSP.reconstruirSaldoDiario", "{\"dtIni\": \"10/01/2024\", \"dtFim\": \"10/01/2024\", \"codEmp\": 7901}");
			assertEquals(10, ((Number) value("SELECT ENTRADAS FROM TGFESE WHERE CODPROD = 7901 AND DTREF = DATE '2024-01-10'")).intValue());
		} finally {
			// Daily and current balances go before the item, and the item before its note header,
			// then locations, partner and product.
			sql("DELETE FROM TGFESE WHERE CODPROD = 7901", "DELETE FROM TGFEST WHERE CODPROD = 7901", "DELETE FROM TGFITE WHERE NUNOTA = 7901",
					"DELETE FROM TGFCAB WHERE NUNOTA = 7901", "DELETE FROM TGFLOC WHERE CODLOCAL IN (7901, 7902)", "DELETE FROM TGFPAR WHERE CODPARC = 7901",
					"DELETE FROM TGFPRO WHERE CODPROD = 7901");
			if (semParceiroZero) {
				sql("DELETE FROM TGFPAR WHERE CODPARC = 0");
			}
		}
	}
}
