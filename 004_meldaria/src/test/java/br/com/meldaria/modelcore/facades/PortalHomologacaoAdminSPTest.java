/*
 * Starts an in-process HTTP server on a free loopback port and points the portal URL property at
 * it. It then calls buscarProjetos and checks both the page the service relays and the raw query
 * it sent.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J197: the portal administration's project search sends its filters to the portal (here on this machine) and answers the page it gets. */
public class PortalHomologacaoAdminSPTest extends JobTestCase {

	@Test
	public void sendsEachFilterUnderItsOwnNameAndAnswersThePage() throws Exception {
		// Filled by the server's handler thread with the raw query string, then read by the test
		// thread after the call returns.
		final StringBuilder consulta = new StringBuilder();
		HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers every request on the project search path with a fixed one-project page; the
		// query is recorded first so the asserts can see which filters were sent.
		portal.createContext("/portal-homologacao/admin/projeto/busca", troca -> {
			consulta.append(troca.getRequestURI().getRawQuery());
			byte[] corpo = "{\"content\":[{\"id\":19701,\"nome\":\"PROJETO 19701\"}],\"totalElements\":1,\"totalPages\":1}".getBytes(StandardCharsets.UTF_8);
			// The declared length is the byte count of the UTF-8 body, so the client reads exactly
			// that page.
			troca.sendResponseHeaders(200, corpo.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(corpo);
			}
		});
		portal.start();
		System.setProperty("portal.homologacao.url", "http://localhost:" + portal.getAddress().getPort());
		try {
			JsonObject pagina = call("PortalHomologacaoAdminSP.buscarProjetos", "{\"objeto\":\"19702\",\"agente\":\"19703\"}");
			assertEquals(1, pagina.get("totalElements").getAsInt());
			assertEquals("PROJETO 19701", pagina.getAsJsonArray("content").get(0).getAsJsonObject().get("nome").getAsString());
			assertTrue(consulta.toString(), consulta.toString().contains("objeto=19702") && consulta.toString().contains("agente=19703"));
		} finally {
			// The property is cleared and the server stopped at once, even on failure, so later
			// tests don't reach this port.
			System.clearProperty("portal.homologacao.url");
			portal.stop(0);
		}
	}
}
