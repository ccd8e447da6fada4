package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J154: the user's sent print job that has lost its printer goes back to the queue. */
public class PrintServiceSPTest extends JobTestCase {

	@Test
	public void requeuesASentJobWithoutPrinter() throws Exception {
		sql("INSERT INTO TSIJPR (NUJPR, DHINC, JOBSTATUS, JOBID, TIPODOC, MIMETYPE, CODUSU, FILENAME, COPIES, NUMTENTATIVAS) VALUES (15401, SYSDATE, 'ENVIADO', 'JOB15401', 'NOTA', 'PDF', 0, 'job15401.pdf', 1, 0)");
		callXml("PrintServiceSP.updatePrintJobStatus", "<params/>");
		assertEquals("ENFILEIRADO", value("SELECT JOBSTATUS FROM TSIJPR WHERE NUJPR = 15401"));
	}
}
