/*
 * Seeds two service-statistics rows and two interaction-session rows, one 46 days old and one 44
 * days old in each table. It runs the cleaner job through the application server's
 * scheduled-action entry and checks that only the 44-day row survives in each table.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J258: service statistics and interaction sessions older than 45 days are purged. */
public class EstatisticaServicoCleannerJobTest extends JobTestCase {

	@Test
	public void purgesTheStatisticsAndSessionsOlderThan45Days() throws Exception {
		// Ids 25801 and 25802 sit on either side of the 45-day cut: SYSDATE - 46 must go and
		// SYSDATE - 44 must stay, so an off-by-one in the cutoff fails on one side.
		sql("INSERT INTO TSIESTATSERVICO (NUESTAT, DTACESSO) VALUES (25801, SYSDATE - 46)", "INSERT INTO TSIESTATSERVICO (NUESTAT, DTACESSO) VALUES (25802, SYSDATE - 44)",
				"INSERT INTO TSISESSAOITERACAO (NUSESSAO, DHULTATIVIDADE) VALUES (25801, SYSDATE - 46)",
				"INSERT INTO TSISESSAOITERACAO (NUSESSAO, DHULTATIVIDADE) VALUES (25802, SYSDATE - 44)");
		ApplicationServer.runScheduledAction(EstatisticaServicoCleannerJob.class.getName(), "J258");
		// HAVING COUNT(*) = 1 returns no row when both or neither id survive. MAX equal to 25802
		// therefore proves that only the younger row remains. With no row the value is null and
		// the Number cast throws.
		assertEquals(25802, ((Number) value("SELECT MAX(NUESTAT) FROM TSIESTATSERVICO WHERE NUESTAT IN (25801, 25802) HAVING COUNT(*) = 1")).intValue());
		assertEquals(25802, ((Number) value("SELECT MAX(NUSESSAO) FROM TSISESSAOITERACAO WHERE NUSESSAO IN (25801, 25802) HAVING COUNT(*) = 1")).intValue());
	}
}
