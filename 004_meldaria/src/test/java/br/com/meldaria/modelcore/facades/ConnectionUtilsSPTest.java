/*
 * Starts an in-process HTTP server on a free localhost port and sends a POST to it through the
 * connection service with useHub false. The echoed JSON shows whether the method, path, query
 * string and body were forwarded, and the test checks that the status and body came back. The
 * server is stopped in finally.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J266: an outbound call goes straight to the given address (no hub) and its status and body come back. */
public class ConnectionUtilsSPTest extends JobTestCase {

	@Test
	public void relaysTheAnswerOfTheCalledService() throws Exception {
		// an HTTP endpoint on this machine that answers 201 with the path, query and body it received
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			try (InputStream in = troca.getRequestBody()) {
				in.transferTo(corpo);
			}
			JsonObject eco = new JsonObject();
			eco.addProperty("metodo", troca.getRequestMethod());
			eco.addProperty("caminho", troca.getRequestURI().getPath());
			eco.addProperty("consulta", troca.getRequestURI().getQuery());
			// The received body is parsed as JSON, so the service must send params as a JSON body
			// for the echo to be built.
			eco.add("corpo", JsonParser.parseString(corpo.toString(StandardCharsets.UTF_8.name())));
			byte[] resposta = eco.toString().getBytes(StandardCharsets.UTF_8);
			// The answer is 201 rather than 200, so the status check shows that statusResponse
			// relays the real status and not a default.
			troca.sendResponseHeaders(201, resposta.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(resposta);
			}
		});
		servidor.start();
		try {
			String url = "http://localhost:" + servidor.getAddress().getPort();
			// The method is given in lowercase, and the echo shows it reaches the server as POST.
			// params becomes the body and queryParameters the query string.
			JsonObject resposta = call("ConnectionUtilsSP.callRequest", "{\"useHub\":false,\"method\":\"post\",\"urlApi\":\"" + url
					+ "\",\"pathApi\":\"/pedidos\",\"params\":{\"numero\":28061},\"queryParameters\":{\"origem\":\"erp\"}}");
			assertEquals(201, resposta.get("statusResponse").getAsInt());
			// serviceResponse holds the called service's body as a string, so it is parsed a
			// second time.
			JsonObject eco = JsonParser.parseString(resposta.get("serviceResponse").getAsString()).getAsJsonObject();
			assertEquals("POST", eco.get("metodo").getAsString());
			assertEquals("/pedidos", eco.get("caminho").getAsString());
			assertEquals("origem=erp", eco.get("consulta").getAsString());
			assertEquals(28061, eco.getAsJsonObject("corpo").get("numero").getAsInt());
		} finally {
			servidor.stop(0);
		}
	}
}
