/*
 * Asks the report service to print report 16401 on a printer named HP16401 and expects the
 * ReportException with the authorization message. It then counts TSIJPR rows that mention that
 * printer to show that no print job was stored.
 */
package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

/** J164: building a report and sending it to a printer begins with the maker's release check of reports, which refuses it. */
public class ReportServicesTest extends JobTestCase {

	@Test
	public void refusesToPrintAReportTheReleaseCheckDoesNotAllow() throws Exception {
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:report.service");
		// This service takes the keys nurfe, report.params and printer.name, unlike the nuRfe and
		// parametros keys of the formatted-report service.
		servico.set("nurfe", 16401);
		servico.set("report.params", Collections.singletonMap("CODUSU", (Object) BigDecimal.ZERO));
		servico.set("printer.name", "HP16401");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			servico.execute();
			fail("the report was printed");
		} catch (ReportException e) {
			assertEquals("Esse relatório possui elementos de banco de dados, portanto precisa ser autorizado.", e.getMessage());
		} finally {
			JapeSession.close(hnd);
		}
		// The name is matched both as the original printer and inside the printer URI, so a job
		// stored under either form makes the count nonzero.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIJPR WHERE ORIGINALPRINTER = 'HP16401' OR PRINTERURI LIKE '%HP16401%'")).intValue());
	}
}
