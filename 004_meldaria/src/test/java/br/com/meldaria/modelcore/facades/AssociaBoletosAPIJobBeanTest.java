/*
 * Stands up an HTTP server on a free local port to play the bank API, and points the
 * "apibancos.url" system property at it. It then runs the association job bean and inspects what
 * the job posted back. The handler answers the fetch of boletos without a title with one boleto,
 * and answers every other path with an empty array while recording that path and its body. The
 * property is restored, or cleared if it was unset, and the server is stopped before any assertion
 * runs.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J28: the boletos the bank API holds without a financial title are matched to the titles by nosso numero, account,
 * value and due date, and sent back with the title's number. The job waits a minute after its work.
 */
public class AssociaBoletosAPIJobBeanTest extends JobTestCase {

	@Test
	public void sendsTheMatchingTitleNumberOfEachBoletoToTheBankApi() throws Exception {
		// Title 28201 is due 2027-01-10 for 150, with nosso numero 0000028201 in account 28201.
		// These are the values the fake boleto below repeats.
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP) VALUES (28201, 'COBRANCA API', 'S', 1)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, DTVENC, VLRDESDOB, NOSSONUM, CODCTABCOINT) VALUES (28201, 1, 1, DATE '2027-01-10', 150, '0000028201', 28201)");
		// Filled by the server's handler thread and read only after the server has been stopped.
		List<String> enviados = new ArrayList<>();
		// the bank API service on this machine: one boleto without a title, and the association it receives
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			try (InputStream in = troca.getRequestBody()) {
				// The body is read in full before answering, both to record it and so the exchange
				// can complete.
				in.transferTo(corpo);
			}
			String resposta = "[]";
			if (troca.getRequestURI().getPath().equals("/boleto/getBoletoSemNufin")) {
				// The client number ends in the title's ten-digit nosso numero. Its due date
				// (10.01.2027), value (150.00) and account (28201) match the title as well.
				resposta = "[{\"codcta\":28201,\"boleto\":{\"numeroConvenio\":1234567,\"numeroTituloCliente\":\"00012345670000028201\","
						+ "\"dataVencimento\":\"10.01.2027\",\"valorOriginal\":150.00,\"idapibanco\":77}}]";
			} else {
				// Records the path and the body separated by one space; the assertions below split
				// at the first space, and a path holds none.
				enviados.add(troca.getRequestURI().getPath() + " " + corpo.toString(StandardCharsets.UTF_8.name()));
			}
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			// The length is given up front, matching the bytes written next.
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		});
		servidor.start();
		// Keeps the previous value, which may be null, so that it can be restored afterwards.
		String url = System.getProperty("apibancos.url");
		System.setProperty("apibancos.url", "http://localhost:" + servidor.getAddress().getPort());
		try {
			ApplicationServer.runJobBean(AssociaBoletosAPIJobBean.class.getName());
		} finally {
			// A null previous value means the property did not exist, so it is cleared rather than
			// set to null.
			if (url == null) {
				System.clearProperty("apibancos.url");
			} else {
				System.setProperty("apibancos.url", url);
			}
			servidor.stop(0);
		}
		// Only the association post is recorded, because the fetch of boletos without a title is
		// never added to the list.
		assertEquals(1, enviados.size());
		assertEquals("/boleto/boletoFullConfig", enviados.get(0).substring(0, enviados.get(0).indexOf(' ')));
		JsonArray boletos = JsonParser.parseString(enviados.get(0).substring(enviados.get(0).indexOf(' ') + 1)).getAsJsonArray();
		assertEquals(1, boletos.size());
		JsonObject boleto = boletos.get(0).getAsJsonObject();
		// The title's number, NUFIN 28201, is sent as numeroTituloBeneficiario, together with the
		// bank's own client number and idapibanco from the fetched boleto.
		assertEquals(28201, boleto.get("numeroTituloBeneficiario").getAsInt());
		assertEquals("00012345670000028201", boleto.get("numeroTituloCliente").getAsString());
		assertEquals(77, boleto.get("idapibanco").getAsInt());
	}
}
