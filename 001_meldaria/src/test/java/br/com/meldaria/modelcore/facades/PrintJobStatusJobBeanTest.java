/*
 * Seeds two print jobs in TSIJPR, one still ENVIADO and one already SUCESSO, runs the print-job
 * status job, and reads both rows back. Only the sent job is expected to change: its status
 * becomes DESCONHECIDO and MSGERRO gets the notice text, while the finished job keeps SUCESSO.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J162: a print job the print server never identified is marked of unknown status, a finished one left alone. */
public class PrintJobStatusJobBeanTest extends JobTestCase {

	@Test
	public void marksASentJobWithoutServerIdAsUnknown() throws Exception {
		// Both rows differ only in key, file name and JOBSTATUS, so any difference in the outcome
		// comes from the status: ENVIADO is the row the job must act on, SUCESSO the control it
		// must skip.
		sql("INSERT INTO TSIJPR (NUJPR, DHINC, JOBSTATUS, TIPODOC, MIMETYPE, CODUSU, FILENAME, COPIES, NUMTENTATIVAS) VALUES (16201, SYSDATE, 'ENVIADO', 'NOTA', 'PDF', 0, 'job16201.pdf', 1, 0)",
				"INSERT INTO TSIJPR (NUJPR, DHINC, JOBSTATUS, TIPODOC, MIMETYPE, CODUSU, FILENAME, COPIES, NUMTENTATIVAS) VALUES (16202, SYSDATE, 'SUCESSO', 'NOTA', 'PDF', 0, 'job16202.pdf', 1, 0)");
		// The run must report true before the table is read, so a failed start shows up here and
		// not as a wrong status below.
		assertTrue(ApplicationServer.runJobBean(PrintJobStatusJobBean.class.getName()));
		assertEquals("DESCONHECIDO", value("SELECT JOBSTATUS FROM TSIJPR WHERE NUJPR = 16201"));
		assertEquals("Não foi possível determinar o status do job", value("SELECT MSGERRO FROM TSIJPR WHERE NUJPR = 16201"));
		assertEquals("SUCESSO", value("SELECT JOBSTATUS FROM TSIJPR WHERE NUJPR = 16202"));
	}
}
