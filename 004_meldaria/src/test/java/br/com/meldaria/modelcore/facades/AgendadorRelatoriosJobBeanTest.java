package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * J159: a due report schedule is rendered before it is e-mailed; rendering begins with the maker's release check of
 * reports, which refuses it, so nothing is queued and the single-run schedule is kept for its next run.
 */
public class AgendadorRelatoriosJobBeanTest extends JobTestCase {

	@Test
	public void keepsADueScheduleAndQueuesNothingWhenTheReportIsNotReleased() throws Exception {
		sql("INSERT INTO TSIRFA (NURFE, SEQUENCIA) VALUES (5159, 1)",
				"INSERT INTO AGENDAMENTORELATORIOFORMATADO (NURFE, SEQUENCIA, EXECUNICA, PROXEXEC, AGENDAMENTO) VALUES (5159, 1, 'S', "
						+ "TIMESTAMP '2026-01-05 08:00:00', '<agendamento><sql>SELECT ''j159@localhost'' AS EMAIL FROM DUAL</sql></agendamento>')");
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// the job prints the failure of each schedule and goes on
			System.setErr(new PrintStream(printed, true, "UTF-8"));
			assertTrue(ApplicationServer.runJobBean(AgendadorRelatoriosJobBean.class.getName()));
		} finally {
			System.setErr(err);
			sql("DELETE FROM TSIRFA WHERE NURFE = 5159");
		}
		try {
			assertTrue(printed.toString("UTF-8").contains("precisa ser autorizado"));
			assertEquals(Timestamp.valueOf("2026-01-05 08:00:00"), value("SELECT PROXEXEC FROM AGENDAMENTORELATORIOFORMATADO WHERE NURFE = 5159"));
			assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'j159@localhost'")).longValue());
		} finally {
			sql("DELETE FROM AGENDAMENTORELATORIOFORMATADO WHERE NURFE = 5159");
		}
	}
}
