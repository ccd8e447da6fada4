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
 * J41: the open titles of the accounts tied to the bank API service that have no PIX EMV yet are sent to the service by
 * nosso numero, and the EMV it answers is kept on each title.
 */
public class RemessaPixAPIScheduledActionTest extends JobTestCase {

	@Test
	public void keepsTheEmvTheBankApiAnswersForATitleWithoutIt() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, IDAPIBANCO, STATUSAPI, CONVENIO) VALUES (41101, 'COBRANCA PIX', 1, 1, 411, 'S', 1234567)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, DTVENC, VLRDESDOB, NOSSONUM, CODCTABCOINT) VALUES (41101, 1, 1, DATE '2027-02-10', 80, '0000041101', 41101)");
		List<String> enviados = new ArrayList<>();
		// the bank API service on this machine: the EMV of each boleto it receives
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			try (InputStream in = troca.getRequestBody()) {
				in.transferTo(corpo);
			}
			String resposta = "[]";
			if (troca.getRequestURI().getPath().equals("/boleto/getEmvpix")) {
				enviados.add(corpo.toString(StandardCharsets.UTF_8.name()));
				JsonArray emvs = new JsonArray();
				for (com.google.gson.JsonElement boleto : JsonParser.parseString(corpo.toString(StandardCharsets.UTF_8.name())).getAsJsonArray()) {
					JsonObject emv = new JsonObject();
					emv.addProperty("numeroTituloBeneficiario", boleto.getAsJsonObject().get("numeroTituloBeneficiario").getAsInt());
					emv.addProperty("emv", "EMV-" + boleto.getAsJsonObject().get("numeroTituloCliente").getAsString());
					emvs.add(emv);
				}
				resposta = emvs.toString();
			}
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		});
		servidor.start();
		String url = System.getProperty("apibancos.url");
		System.setProperty("apibancos.url", "http://localhost:" + servidor.getAddress().getPort());
		try {
			ApplicationServer.runScheduledAction(RemessaPixAPIScheduledAction.class.getName(), "41101");
		} finally {
			if (url == null) {
				System.clearProperty("apibancos.url");
			} else {
				System.setProperty("apibancos.url", url);
			}
			servidor.stop(0);
		}
		assertEquals(1, enviados.size());
		assertEquals("EMV-00012345670000041101", value("SELECT EMVPIX FROM TGFFIN WHERE NUFIN = 41101"));
	}
}
