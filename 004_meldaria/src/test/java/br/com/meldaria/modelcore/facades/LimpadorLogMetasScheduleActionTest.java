/*
 * Enables goal-log recording, sets a 30-day limit, seeds one row on each side of it and checks
 * that only the younger row survives.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J51: the goals log (TMILOG) is purged of rows older than the days set in the parameter. */
public class LimpadorLogMetasScheduleActionTest extends JobTestCase {

	@Test
	public void purgesOnlyTheRowsOlderThanTheMaximumAge() throws Exception {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mgegi.com.gravar.log.tabela', 0, 'L', 'S')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('mgegi.com.prazo.max.log.metas', 0, 'I', 30)",
				"INSERT INTO TMILOG (NULOG, DHULTEXEC) VALUES (5101, SYSDATE - 31)", "INSERT INTO TMILOG (NULOG, DHULTEXEC) VALUES (5102, SYSDATE - 29)");
		ApplicationServer.runScheduledAction(LimpadorLogMetasScheduleAction.class.getName(), "J51");
		// The query yields a row only when exactly one of the two remains; 5101 at 31 days is past
		// the limit, 5102 at 29 is not.
		assertEquals(5102, ((Number) value("SELECT MAX(NULOG) FROM TMILOG WHERE NULOG IN (5101, 5102) HAVING COUNT(*) = 1")).intValue());
	}
}
