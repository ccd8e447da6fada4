/*
 * The first test writes a small PDF where PrintjobFileUtil looks for job files and inserts a
 * pending TSIJPR job addressed to servidor5342:8180. It starts that server's queue and polls every
 * 100 ms, for up to 10 seconds, until the job shows ERRO_ENVIO, then checks the error message
 * prefix. The second test inserts a substitute printer for user 5343 and looks it up by original
 * printer name, user and document type.
 */
package br.com.meldaria.modelcore.comercial.util.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintjobFileUtil;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrinterRepository;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.DefaultPrintServerLocation;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.Test;

/** J342: the print queue and sender of a print server, which take up the server's pending jobs. */
public class PrintManagerTest extends JobTestCase {

	@Test
	public void aPendingJobIsSentWhenItsServersQueueStartsAndTheRefusalIsRecorded() throws Exception {
		File file = PrintjobFileUtil.getPrintJobFile("job5342.pdf");
		// Creates the job directory in case it is missing, so the write below has a place to go.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "%PDF-1.4".getBytes());
		try {
			sql("INSERT INTO TSIJPR (NUJPR, DHINC, JOBSTATUS, TIPODOC, MIMETYPE, CODUSU, FILENAME, COPIES, NUMTENTATIVAS, PRINTSERVERURI, PRINTERURI) "
					+ "VALUES (5342, SYSDATE, 'PENDENTE', 'NOTA', 'PDF', 0, 'job5342.pdf', 1, 0, 'servidor5342:8180', 'servidor5342:8180/impressora5342')");

			// The location's host and port match the job's PRINTSERVERURI, so this server's queue
			// takes job 5342.
			PrintManager.getInstance().createPrintServer(new DefaultPrintServerLocation("servidor5342", 8180));

			// the sender runs on its own thread; the print server is not reachable from here and no retry is configured
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
					&& !"ERRO_ENVIO".equals(value("SELECT JOBSTATUS FROM TSIJPR WHERE NUJPR = 5342")); Thread.sleep(100)) {
			}
			// Checked again after the loop because the loop also stops when the 10 seconds run
			// out.
			assertEquals("ERRO_ENVIO", value("SELECT JOBSTATUS FROM TSIJPR WHERE NUJPR = 5342"));
			String message = (String) value("SELECT MSGERRO FROM TSIJPR WHERE NUJPR = 5342");
			assertTrue(message, message.startsWith("Não foi possível re-enviar o trabalho devido ao seguinte erro: "));
		} finally {
			file.delete();
		}
	}

	@Test
	public void aUsersSubstitutePrinterIsFoundForItsPrinterAndDocumentType() throws Exception {
		sql("INSERT INTO IMPRESSORASUBSTITUTA (CODUSU, ORIGINALPRINTERNAME, TIPODOC, PRINTERURI) VALUES (5343, 'LOCAL5343', 'NOTA', 'servidor5343:8180/impressora5343')");
		try {
			PrinterRepository repository = new PrinterRepository();
			// The printer name is the part of PRINTERURI after the server, and a BOLETO lookup
			// finds no row, giving null.
			assertEquals("impressora5343", repository.findSubstitutePrinter("LOCAL5343", new BigDecimal(5343), DocType.NOTA).getPrinterName());
			assertNull(repository.findSubstitutePrinter("LOCAL5343", new BigDecimal(5343), DocType.BOLETO));
		} finally {
			sql("DELETE FROM IMPRESSORASUBSTITUTA WHERE CODUSU = 5343");
		}
	}
}
