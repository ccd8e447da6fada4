/*
 * Serves a fake remote parameter control service on a free local port, points the job at it
 * through a system property and runs it. Three parameters are pushed and checked. The authorized
 * native one is forced into the parameter table with its change recorded in history. The
 * authorized runtime integer is applied in memory. The unauthorized runtime one is left unset.
 * Afterwards the property is restored, the persisted rows are deleted and the caches are cleared.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.evo.remoteparamcontrol.CoreRuntimeParameter;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * J260: the runtime parameters the remote control pushes are applied on this server as their type says, but only
 * those the service lists as authorized.
 */
public class RemoteParamControlJobTest extends JobTestCase {

	@Test
	public void appliesOnlyTheAuthorizedRuntimeParametersAsTheirType() throws Exception {
		// the remote parameter control service on this machine
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// One handler serves every path: the parameter list, the authorized-name list, and {} for
		// anything else.
		servidor.createContext("/", troca -> {
			String caminho = troca.getRequestURI().getPath();
			String resposta = "{}";
			if (caminho.equals("/parameters")) {
				// Of the three names pushed here, j260.runtime.negado is the one missing from the
				// authorized list below.
				resposta = "{\"data\":[{\"key\":\"RP26001\",\"name\":\"j260.runtime.lote\",\"value\":\"25\",\"context_type\":\"runtime\",\"param_type\":\"I\"},"
						+ "{\"key\":\"RP26002\",\"name\":\"j260.runtime.negado\",\"value\":\"S\",\"context_type\":\"runtime\",\"param_type\":\"L\"},"
						+ "{\"key\":\"RP26003\",\"name\":\"controla.custo.local\",\"value\":\"S\",\"context_type\":\"native\",\"param_type\":\"L\",\"force\":true}]}";
			} else if (caminho.equals("/parameters/authorized")) {
				resposta = "{\"data\":[{\"name\":\"j260.runtime.lote\"},{\"name\":\"controla.custo.local\"}]}";
			}
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		});
		servidor.start();
		// The previous value is kept so that finally can restore it, or clear the property when it
		// was unset.
		String url = System.getProperty("remote.param.control.url");
		// Port 0 at creation lets the OS pick a free port, and getPort reads the port it chose.
		System.setProperty("remote.param.control.url", "http://localhost:" + servidor.getAddress().getPort());
		try {
			ApplicationServer.runScheduledAction(RemoteParamControlJob.class.getName(), "j260");
		} finally {
			if (url == null) {
				System.clearProperty("remote.param.control.url");
			} else {
				System.setProperty("remote.param.control.url", url);
			}
			servidor.stop(0);
		}
		// a persisted parameter is saved and its change kept with its former value
		try {
			// Expects old value N and new value S joined by a space.
			assertEquals("N S", value("SELECT OLDVALUE || ' ' || NEWVALUE FROM TSIPAH WHERE CHAVE = 'RP26003'"));
			assertEquals("S", value("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'controla.custo.local'"));
		} finally {
			sql("DELETE FROM TSIPAH WHERE CHAVE = 'RP26003'", "DELETE FROM TSIPAR WHERE CHAVE = 'controla.custo.local'");
			// Clears the caches after deleting the rows, so later reads do not see the forced
			// value from memory.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
		assertEquals(new BigDecimal("25"), CoreRuntimeParameter.getInstance().getParameter("j260.runtime.lote"));
		assertNull(CoreRuntimeParameter.getInstance().getParameter("j260.runtime.negado"));
	}
}
