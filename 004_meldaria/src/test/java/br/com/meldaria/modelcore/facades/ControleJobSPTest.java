/*
 * Disables, enables, pauses and resumes jobs through the job-control service. It then runs a
 * scheduled action under the job's id to see whether the scheduler skips the job (false) or runs
 * it (true).
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J216: a disabled job is marked inactive and the scheduler no longer runs it, until it is enabled again. */
public class ControleJobSPTest extends JobTestCase {

	@Test
	public void runsTheJobOnlyWhileItIsEnabled() throws Exception {
		sql("INSERT INTO ESTATISTICASJOB (JOBUID, ATIVO) VALUES ('job-21601', 'S')");
		// Disabling writes ATIVO N on the job's ESTATISTICASJOB row.
		callXml("ControleJobSP.disableEnableJob", "<jobuid>job-21601</jobuid><enable>N</enable>");
		assertEquals("N", value("SELECT ATIVO FROM ESTATISTICASJOB WHERE JOBUID = 'job-21601'"));
		assertFalse(ApplicationServer.runScheduledAction(LimpadorLogMetasScheduleAction.class.getName(), "job-21601"));
		callXml("ControleJobSP.disableEnableJob", "<jobuid>job-21601</jobuid><enable>S</enable>");
		assertTrue(ApplicationServer.runScheduledAction(LimpadorLogMetasScheduleAction.class.getName(), "job-21601"));
		// An unknown job id is refused with that id in the message.
		assertEquals("Job job-21699 n\u00e3o encontrado.", failXml("ControleJobSP.disableEnableJob", "<jobuid>job-21699</jobuid><enable>N</enable>"));
	}

	/** A paused job is not run by the scheduler until it is resumed. */
	@Test
	public void skipsAPausedJobUntilItIsResumed() throws Exception {
		try {
			callXml("ControleJobSP.pauseJob", "<jobuid>job-226001</jobuid>");
			assertFalse(ApplicationServer.runScheduledAction(LimpadorLogMetasScheduleAction.class.getName(), "job-226001"));
		} finally {
			// The job is resumed in finally, so a failed assertion does not leave it paused for
			// later tests.
			callXml("ControleJobSP.resumeJob", "<jobuid>job-226001</jobuid>");
		}
		assertTrue(ApplicationServer.runScheduledAction(LimpadorLogMetasScheduleAction.class.getName(), "job-226001"));
	}
}
