/*
 * Exercises the printer, print job, print server and pool listeners through CRUDServiceProvider,
 * with a save helper that also fills the fieldset list. The first test creates one printer and
 * follows its STATUS through active, inactive and reactivated, then queues a job. The second seeds
 * a server, printer and job by SQL so that both removals are refused, then checks the pool path
 * format. Jobs are deleted before printers and printers before servers.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * The print listeners, bound to their entities and reached through the CRUD service's saves (J168): a printer is
 * stamped when added and marked inactive and reactivated with its flag; a job is stamped when queued; a printer or a
 * print server that still has jobs is not removed; a pool's path must read server:port/printer.
 */
public class ImpressoraListenerTest extends JobTestCase {

	/**
	 * fields goes verbatim into the fieldset list attribute; each call here names the key column
	 * followed by the fields sent in local.
	 */
	private static String save(String entity, String fields, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"" + fields + "\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	@Test
	public void printerStatusFollowsItsActiveFlagAndJobsAreStamped() throws Exception {
		try {
			// STATUS 'Ativa' is sent, but DHSTATUS is not, so its non-null value shows the
			// listener stamped it.
			callXml("CRUDServiceProvider.saveRecord", save("Impressora", "NUPRINTER,NOME,ATIVO,STATUS,PRINTERURI",
					"<NOME>LASER</NOME><ATIVO>S</ATIVO><STATUS>Ativa</STATUS><PRINTERURI>localhost:8631/laser</PRINTERURI>", "<NUPRINTER>31601</NUPRINTER>"));
			assertNotNull(value("SELECT DHSTATUS FROM TSIPRN WHERE NUPRINTER = 31601"));
			// Only ATIVO changes, to N, and STATUS becomes 'Inativa'. Setting it back to S then
			// gives 'Reativada' for a printer that was inactive.
			callXml("CRUDServiceProvider.saveRecord", save("Impressora", "NUPRINTER,ATIVO", "<ATIVO>N</ATIVO>", "<NUPRINTER>31601</NUPRINTER>"));
			assertEquals("Inativa", value("SELECT STATUS FROM TSIPRN WHERE NUPRINTER = 31601"));
			callXml("CRUDServiceProvider.saveRecord", save("Impressora", "NUPRINTER,ATIVO", "<ATIVO>S</ATIVO>", "<NUPRINTER>31601</NUPRINTER>"));
			assertEquals("Reativada", value("SELECT STATUS FROM TSIPRN WHERE NUPRINTER = 31601"));

			// DHINC is not sent; the check below shows it is stamped when the job is saved.
			callXml("CRUDServiceProvider.saveRecord", save("TrabalhoImpressao", "NUJPR,PRINTERURI", "<PRINTERURI>localhost:8631/laser</PRINTERURI>",
					"<NUJPR>31601</NUJPR>"));
			assertNotNull(value("SELECT DHINC FROM TSIJPR WHERE NUJPR = 31601"));
		} finally {
			sql("DELETE FROM TSIJPR WHERE NUJPR = 31601", "DELETE FROM TSIPRN WHERE NUPRINTER = 31601");
		}
	}

	@Test
	public void printerAndServerWithJobsStayAndPoolPathMustNameServerPortAndPrinter() throws Exception {
		// The job reaches the printer through PRINTERURI, and the printer reaches the server
		// through NUSVP. The "1 trabalho(s)" count in both messages comes from this single job.
		sql("INSERT INTO TSISVP (NUSVP, URL, PORTA, ATIVO) VALUES (31602, 'localhost', 8631, 'S')",
				"INSERT INTO TSIPRN (NUPRINTER, NUSVP, NOME, ATIVO, PRINTERURI) VALUES (31602, 31602, 'LASER', 'S', 'localhost:8631/laser')",
				"INSERT INTO TSIJPR (NUJPR, PRINTERURI) VALUES (31602, 'localhost:8631/laser')");
		try {
			assertEquals("Não é possivel excluir esta impressora, pois ela ainda possui 1 trabalho(s) de impressão.",
					failXml("CRUDServiceProvider.removeRecord", "<entity rootEntity=\"Impressora\"><id><NUPRINTER>31602</NUPRINTER></id></entity>"));
			assertEquals("Não é possivel excluir este servidor de impressão, pois ele ainda possui 1 trabalho(s) de impressão.",
					failXml("CRUDServiceProvider.removeRecord", "<entity rootEntity=\"ServidorImpressao\"><id><NUSVP>31602</NUSVP></id></entity>"));
			// After both refused removals, the printer row is still present.
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSIPRN WHERE NUPRINTER = 31602")).longValue());

			// The path 'laser' has no server or port; contains checks only the format hint in the
			// message.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("PoolImpressoras", "NOMEIMPLOCAL,CAMINHOSPS", "<CAMINHOSPS>laser</CAMINHOSPS>",
					"<NOMEIMPLOCAL>POOL31602</NOMEIMPLOCAL>")).contains("servidor:porta/nomeDaImpressoraRemota"));
			// A server:port/printer path is accepted and stored as sent.
			callXml("CRUDServiceProvider.saveRecord", save("PoolImpressoras", "NOMEIMPLOCAL,CAMINHOSPS", "<CAMINHOSPS>localhost:8631/laser</CAMINHOSPS>",
					"<NOMEIMPLOCAL>POOL31602</NOMEIMPLOCAL>"));
			assertEquals("localhost:8631/laser", value("SELECT CAMINHOSPS FROM TSIPRP WHERE NOMEIMPLOCAL = 'POOL31602'"));
		} finally {
			sql("DELETE FROM TSIPRP WHERE NOMEIMPLOCAL = 'POOL31602'", "DELETE FROM TSIJPR WHERE NUJPR = 31602",
					"DELETE FROM TSIPRN WHERE NUPRINTER = 31602", "DELETE FROM TSISVP WHERE NUSVP = 31602");
		}
	}
}
