package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J154: the user's sent print job that has lost its printer goes back to the queue; a known print server saved again keeps its
 * key and gets the printers it sends.
 */
public class PrintServiceSPTest extends JobTestCase {

	@Test
	public void requeuesASentJobWithoutPrinter() throws Exception {
		sql("INSERT INTO TSIJPR (NUJPR, DHINC, JOBSTATUS, JOBID, TIPODOC, MIMETYPE, CODUSU, FILENAME, COPIES, NUMTENTATIVAS) VALUES (15401, SYSDATE, 'ENVIADO', 'JOB15401', 'NOTA', 'PDF', 0, 'job15401.pdf', 1, 0)");
		callXml("PrintServiceSP.updatePrintJobStatus", "<params/>");
		assertEquals("ENFILEIRADO", value("SELECT JOBSTATUS FROM TSIJPR WHERE NUJPR = 15401"));
	}

	@Test
	public void savesTheSentPrintersOfAKnownPrintServer() throws Exception {
		sql("INSERT INTO TSISVP (NUSVP, URL, PORTA) VALUES (15402, 'http://localhost', 15402)");
		try {
			callXml("PrintServiceSP.savePrintServer", "<printServerData><printServer><records><row><URL>http://localhost</URL><PORTA>15402</PORTA>"
					+ "<DESCRICAO>SERVIDOR</DESCRICAO></row></records></printServer><printers><printer><nome>HP15402</nome><ativo>S</ativo>"
					+ "<status>ONLINE</status><printeruri>ipp://localhost/hp</printeruri></printer></printers></printServerData>");
			assertEquals("SERVIDOR HP15402 ipp://localhost/hp", value("SELECT S.DESCRICAO || ' ' || P.NOME || ' ' || P.ALIASLOCAL FROM TSISVP S"
					+ " INNER JOIN TSIPRN P ON P.NUSVP = S.NUSVP WHERE S.NUSVP = 15402"));
		} finally {
			sql("DELETE FROM TSIPRN WHERE NUSVP = 15402", "DELETE FROM TSISVP WHERE NUSVP = 15402");
		}
	}
}
