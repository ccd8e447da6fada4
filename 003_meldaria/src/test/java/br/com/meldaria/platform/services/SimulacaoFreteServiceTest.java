/*
 * Runs the freight simulation service for note 9001 and checks where it stops. The test seeds a
 * city, a partner in that city, a company and the note. It expects the exact message about the
 * missing SQL resource queSimulacaoFrete.sql, which the service reports when it reaches the
 * freight tables' query.
 */
package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J90: the cheapest carrier for a note ends at the freight tables' query, whose tables the code names nowhere. */
public class SimulacaoFreteServiceTest extends JobTestCase {

	@Test
	public void endsAtTheFreightTablesQuery() throws Exception {
		// The company goes into both TGFEMP and TSIEMP, and the note refers to that company and
		// partner.
		sql("INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (9001, 'CIDADE J90', 1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID) VALUES (9001, 'CLIENTE J90', 9001)",
				"INSERT INTO TGFEMP (CODEMP) VALUES (9001)", "INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9001, 'EMPRESA J90')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, VLRNOTA) VALUES (9001, 9001, 9001, 'V', TRUNC(SYSDATE), 100)");
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:simulacaofrete.service");
		servico.set("NUNOTA", 9001);
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// Runs inside the Jape session opened just above, which finally closes.
			servico.execute();
			// Reaching this line would mean the service got past the query.
			fail();
		} catch (Exception e) {
			// The message is compared in full, including the resource name and the class that
			// looks it up.
			assertEquals("Recurso SQL não encontrado: queSimulacaoFrete.sql (br.com.meldaria.modelcore.comercial.SimulacaoFrete)", e.getMessage());
		} finally {
			JapeSession.close(hnd);
			// The session is closed before the rows are removed, and the note is deleted before
			// the partner it refers to.
			sql("DELETE FROM TGFCAB WHERE NUNOTA = 9001", "DELETE FROM TGFPAR WHERE CODPARC = 9001", "DELETE FROM TSICID WHERE CODCID = 9001",
					"DELETE FROM TGFEMP WHERE CODEMP = 9001", "DELETE FROM TSIEMP WHERE CODEMP = 9001");
		}
	}
}
