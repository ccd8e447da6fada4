/*
 * Seeds one print server with an active and an inactive printer, runs the printer-status job, and
 * reads TSIPRN back. The server's host name is not expected to answer, so the active printer must
 * get UNKNOWN with a status time set, while the inactive one keeps a null status.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J161: the status of each active printer refreshed; a print server that does not answer gives an unknown status. */
public class PrinterStatusJobBeanTest extends JobTestCase {

	@Test
	public void refreshesTheStatusOfTheActivePrinters() throws Exception {
		// Both printers sit on server 16101 and differ only in ATIVO, so the flag alone decides
		// which one the job visits.
		sql("INSERT INTO TSISVP (NUSVP, URL, PORTA, ATIVO) VALUES (16101, 'printsrv16101', 9100, 'S')",
				"INSERT INTO TSIPRN (NUPRINTER, NUSVP, NOME, ATIVO, PRINTERURI) VALUES (16101, 16101, 'HP16101', 'S', 'printsrv16101:9100/HP16101')",
				"INSERT INTO TSIPRN (NUPRINTER, NUSVP, NOME, ATIVO, PRINTERURI) VALUES (16102, 16101, 'HP16102', 'N', 'printsrv16101:9100/HP16102')");
		assertTrue(ApplicationServer.runJobBean(PrinterStatusJobBean.class.getName()));
		assertEquals("UNKNOWN", value("SELECT STATUS FROM TSIPRN WHERE NUPRINTER = 16101"));
		assertNotNull(value("SELECT DHSTATUS FROM TSIPRN WHERE NUPRINTER = 16101"));
		// A null STATUS on the inactive printer shows the job left that row untouched.
		assertNull(value("SELECT STATUS FROM TSIPRN WHERE NUPRINTER = 16102"));
	}
}
