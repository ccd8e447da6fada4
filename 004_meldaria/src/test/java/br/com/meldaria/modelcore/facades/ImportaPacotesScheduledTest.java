package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.BeforeClass;
import org.junit.Test;

/** J207: importing the store's packages needs the client code from the licence server; without it the list is kept. */
public class ImportaPacotesScheduledTest extends JobTestCase {

	/** The store client's host: this machine (no store serves there, and no request is made without the client code). */
	@BeforeClass
	public static void storeOnThisMachine() {
		System.setProperty("store.environment", "LOCAL");
	}

	@Test
	public void keepsThePackageListWhenTheLicenceServerGivesNoClient() throws Exception {
		sql("INSERT INTO TSSPCT (CHAVE, PACOTEID, NOME, NUCONTROLE) VALUES ('PKG-20701', '20701', 'Pacote', 0)");
		assertTrue(ApplicationServer.runScheduledAction(ImportaPacotesScheduled.class.getName(), "20701"));
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSSPCT WHERE CHAVE = 'PKG-20701'")).intValue());
	}
}
