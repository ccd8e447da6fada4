/*
 * Calls the scheduler facade through XML: a cron expression is checked, a well-formed one
 * answering expInfo and a malformed one errInfo; the jobs of the host's schedulers are listed as
 * one text; and a job's active flag is read.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J236: a cron expression is checked, answering its next firing or why it is wrong; the jobs of every scheduler the host runs are listed. */
public class ScheduledActionsSPTest extends JobTestCase {

	@Test
	public void answersTheNextFiringOfAValidExpression() throws Exception {
		// "0 0 12 * * ?" fires at second 0, minute 0, hour 12; the date of the next firing varies,
		// so only the text's end is checked.
		Element body = callXml("ScheduledActionsSP.validateCronExpression", "<expression value=\"0 0 12 * * ?\"/>");
		assertTrue(body.getChildText("expInfo"), body.getChildText("expInfo").endsWith(" 12:00:00"));
		assertNull(body.getChild("errInfo"));
	}

	@Test
	public void answersTheErrorOfAMalformedExpression() throws Exception {
		// Free text is no cron expression, so the answer carries errInfo and no expInfo.
		Element body = callXml("ScheduledActionsSP.validateCronExpression", "<expression value=\"todo dia ao meio-dia\"/>");
		assertNotNull(body.getChildText("errInfo"));
		assertNull(body.getChild("expInfo"));
	}

	@Test
	public void listsTheJobsOfEachSchedulerTheHostRuns() throws Exception {
		String jobs = callXml("ScheduledActionsSP.listAllRegisteredJobs",
				"<serviceRequest serviceName=\"ScheduledActionsSP.listAllRegisteredJobs\"><requestBody/></serviceRequest>").getChildText("jobInfo");
		for (String scheduler : new String[] { "MeldariaDefaultScheduler", "MeldariaDefaultInternalScheduler", "MeldariaConsolidadorDadosScheduler",
				"MeldariaAnalisadorCrossdockingScheduler", "MeldariaExtratorDadosScheduler" }) {
			// Each scheduler appears in the jobInfo text between a space and ": ".
			assertTrue(jobs, jobs.contains(" " + scheduler + ": "));
		}
	}

	/** A job is active unless its statistics say otherwise. */
	@Test
	public void answersWhetherAJobIsActive() throws Exception {
		// With no ESTATISTICASJOB row for the id, the job is answered active.
		assertEquals("S", callXml("ScheduledActionsSP.isActiveJob", "<job jobid=\"job-226002\"/>").getChildText("active"));
		sql("INSERT INTO ESTATISTICASJOB (JOBUID, ATIVO) VALUES ('job-226002', 'N')");
		try {
			assertEquals("N", callXml("ScheduledActionsSP.isActiveJob", "<job jobid=\"job-226002\"/>").getChildText("active"));
		} finally {
			// The row is deleted in finally, so a failed assertion leaves no N row for the next
			// run.
			sql("DELETE FROM ESTATISTICASJOB WHERE JOBUID = 'job-226002'");
		}
	}
}
