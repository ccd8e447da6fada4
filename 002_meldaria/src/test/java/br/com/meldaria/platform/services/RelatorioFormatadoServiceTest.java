/*
 * Inserts formatted report 16301 and asks the report service to render it to a PDF with CODUSU 0
 * as its only parameter. It expects a ReportException carrying the authorization message, and
 * afterwards the target file must not exist.
 */
package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** J163: rendering a formatted report to a file begins with the maker's release check of reports, which refuses it; no file is written. */
public class RelatorioFormatadoServiceTest extends JobTestCase {

	@Test
	public void refusesToRenderAReportTheReleaseCheckDoesNotAllow() throws Exception {
		sql("INSERT INTO TSIRFE (CODRFE, NURFE, DESCRICAO) VALUES (16301, 16301, 'Usuarios 16301')");
		// The file sits in a new temporary directory, so it cannot exist beforehand and the final
		// check sees only what execute wrote.
		File out = new File(Files.createTempDirectory("rel16301").toFile(), "usuarios.pdf");
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:relatorio.formatado.platform.service");
		servico.set("nuRfe", 16301);
		// The cast to Object makes singletonMap produce a Map of String to Object.
		servico.set("parametros", Collections.singletonMap("CODUSU", (Object) BigDecimal.ZERO));
		servico.set("sourceFile", out);
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			servico.execute();
			fail("the report was rendered");
		} catch (ReportException e) {
			assertEquals("Esse relatório possui elementos de banco de dados, portanto precisa ser autorizado.", e.getMessage());
		} finally {
			JapeSession.close(hnd);
		}
		assertFalse(out.exists());
	}
}
