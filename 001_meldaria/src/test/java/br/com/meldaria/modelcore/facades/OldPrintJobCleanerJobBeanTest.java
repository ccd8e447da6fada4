/*
 * Creates a temporary home directory with an sps-files folder holding two job files, plus TSIJPR
 * rows for them three days and one day old. It runs the cleaner with user.home pointing at that
 * directory. The older job's row and file should be gone and the newer job's kept.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** J160: print jobs older than two days purged with their files, newer ones kept. */
public class OldPrintJobCleanerJobBeanTest extends JobTestCase {

	@Test
	public void purgesThePrintJobsOlderThanTwoDaysWithTheirFiles() throws Exception {
		String home = System.getProperty("user.home");
		File userHome = Files.createTempDirectory("home16001").toFile();
		File files = new File(userHome, "sps-files");
		files.mkdirs();
		File oldFile = new File(files, "job16001.pdf");
		File newFile = new File(files, "job16002.pdf");
		oldFile.createNewFile();
		newFile.createNewFile();
		// SYSDATE - 3 is past two days and SYSDATE - 1 is within them; FILENAME ties each row to
		// its file.
		sql("INSERT INTO TSIJPR (NUJPR, DHINC, FILENAME) VALUES (16001, SYSDATE - 3, 'job16001.pdf')",
				"INSERT INTO TSIJPR (NUJPR, DHINC, FILENAME) VALUES (16002, SYSDATE - 1, 'job16002.pdf')");
		// The job must see the temporary home, so user.home is swapped only around the run and
		// restored in finally, leaving later code on the real home.
		System.setProperty("user.home", userHome.getPath());
		try {
			assertTrue(ApplicationServer.runJobBean(OldPrintJobCleanerJobBean.class.getName()));
		} finally {
			System.setProperty("user.home", home);
		}
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIJPR WHERE NUJPR = 16001")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIJPR WHERE NUJPR = 16002")).intValue());
		assertFalse(oldFile.exists());
		assertTrue(newFile.exists());
	}
}
