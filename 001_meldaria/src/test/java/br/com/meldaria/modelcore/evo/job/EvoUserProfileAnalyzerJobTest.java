/*
 * Turns the job's enabling parameter on for user code 0 and runs the scheduled job with both
 * console streams captured into one buffer. It then restores the streams and removes the parameter
 * before it checks the captured log. Clearing the parameter caches on each side lets the job see
 * the new value and makes it forgotten again afterwards.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J146: enabled by its parameter, the authorisation of the home cards per user profile ends at the application profile. */
public class EvoUserProfileAnalyzerJobTest extends JobTestCase {

	@Test
	public void endsAtTheApplicationProfileWhenEnabled() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mge.habilitar.job.acessos.evo', 0, 'L', 'S')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Both original streams are kept so the finally block can put them back even when the job
		// throws; otherwise later tests would keep writing into this buffer.
		PrintStream out = System.out, err = System.err;
		System.setOut(new PrintStream(saida, true));
		System.setErr(new PrintStream(saida, true));
		try {
			ApplicationServer.runScheduledAction(EvoUserProfileAnalyzerJob.class.getName(), "J146");
		} finally {
			System.setOut(out);
			System.setErr(err);
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'br.com.meldaria.mge.habilitar.job.acessos.evo'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
		String log = saida.toString("UTF-8");
		// The whole log is the assertion message, so a failure shows everything the job printed.
		assertTrue(log, log.contains("[EvoUserProfileAnalyzerJob] Erro ao executar o job"));
		assertTrue(log, log.contains("Erro ao inicializar profile Meldaria"));
	}
}
