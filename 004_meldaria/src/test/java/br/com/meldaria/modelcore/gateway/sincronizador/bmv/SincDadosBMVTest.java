package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J281: the block status is asked under the base's registration, found by the inspector's hidden query: the run ends there and the cache keeps its values. */
public class SincDadosBMVTest extends JobTestCase {

	@Test
	public void endsAtTheBaseRegistrationKeepingTheCache() throws Exception {
		StatusEnum status = BMVCache.getStatus();
		Long dias = BMVCache.getRemainingDays();
		PrintStream erros = System.err;
		ByteArrayOutputStream registro = new ByteArrayOutputStream();
		System.setErr(new PrintStream(registro, true, "UTF-8"));
		try {
			ApplicationServer.runScheduledAction(SincDadosBMV.class.getName(), "J281");
		} finally {
			System.setErr(erros);
		}
		String log = registro.toString("UTF-8");
		assertTrue(log, log.contains("because \"rb\" is null") && log.contains("BaseHelper.getUuidDB"));
		assertEquals(status, BMVCache.getStatus());
		assertEquals(dias, BMVCache.getRemainingDays());
	}
}
