/*
 * Starts a local HTTP server that answers the whitelist path with two entities, points the hub URL
 * property at it, runs the action and checks that the names were written one per line to a file
 * under the repository.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** J259: the persistence-log whitelist read from the console (through the hub, here on this machine) is written to the repository. */
public class LoadPersistWhitelistScheduleTest extends JobTestCase {

	@Test
	public void writesTheConsoleWhitelistToTheRepository() throws Exception {
		File base = repository();
		// Port 0 lets the system pick a free port, read back through getAddress to build the URL.
		HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		console.createContext("/console-gateway/whitelist", exchange -> {
			byte[] body = "{\"entities\":[{\"entity\":\"Parceiro\"},{\"entity\":\"Produto\"}]}".getBytes(StandardCharsets.UTF_8);
			// The body's byte length is sent as a fixed content length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		console.start();
		String hub = System.getProperty("meldaria.hub.url");
		System.setProperty("meldaria.hub.url", "http://127.0.0.1:" + console.getAddress().getPort());
		try {
			ApplicationServer.runScheduledAction(LoadPersistWhitelistSchedule.class.getName(), "J259");
		} finally {
			// The server is stopped and the property restored, or cleared when it was unset,
			// before the file is checked.
			console.stop(0);
			if (hub == null) {
				System.clearProperty("meldaria.hub.url");
			} else {
				System.setProperty("meldaria.hub.url", hub);
			}
		}
		assertEquals(Arrays.asList("Parceiro", "Produto"),
				Files.readAllLines(new File(base, "de30db8e-7856-4dcc-bf57-eba140f0f548/e3c6beedeb76.csv").toPath()));
	}
}
