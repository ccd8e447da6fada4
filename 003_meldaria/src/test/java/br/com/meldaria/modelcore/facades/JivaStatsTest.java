package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J147: deciding whether the dashboard licence is due ends at the application profile (hidden strings), which the action logs. */
public class JivaStatsTest extends JobTestCase {

	@Test
	public void endsAtTheApplicationProfile() throws Exception {
		PrintStream erros = System.err;
		ByteArrayOutputStream registro = new ByteArrayOutputStream();
		System.setErr(new PrintStream(registro, true, "UTF-8"));
		try {
			ApplicationServer.runScheduledAction(JivaStats.class.getName(), "J147");
		} finally {
			System.setErr(erros);
		}
		String log = registro.toString("UTF-8");
		assertTrue(log, log.contains("Erro ao inicializar profile Meldaria"));
	}
}
