package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * J41: the open titles of the accounts tied to the bank API service that have no PIX EMV yet are sent to the service by
 * nosso numero; keeping the EMV it answers on the title ends at the base-registration and company-licence check of the
 * title's save, which the action logs.
 */
public class RemessaPixAPIScheduledActionTest extends JobTestCase {

	@Test
	public void keepingTheEmvTheBankApiAnswersEndsAtTheLicenceCheck() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, IDAPIBANCO, STATUSAPI, CONVENIO) VALUES (41101, 'COBRANCA PIX', 1, 1, 411, 'S', 1234567)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, DTVENC, VLRDESDOB, NOSSONUM, CODCTABCOINT) VALUES (41101, 1, 1, DATE '2027-02-10', 80, '0000041101', 41101)");
		// the bank API service on this machine: the EMV of each boleto it receives
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			try (InputStream in = troca.getRequestBody()) {
				in.transferTo(corpo);
			}
			String resposta = "[]";
			if (troca.getRequestURI().getPath().equals("/boleto/getEmvpix")) {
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
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setErr(new PrintStream(printed, true, "UTF-8"));
			ApplicationServer.runScheduledAction(RemessaPixAPIScheduledAction.class.getName(), "41101");
		} finally {
			System.setErr(err);
			if (url == null) {
				System.clearProperty("apibancos.url");
			} else {
				System.setProperty("apibancos.url", url);
			}
			servidor.stop(0);
			sql("DELETE FROM TGFFIN WHERE NUFIN = 41101", "DELETE FROM TSICTA WHERE CODCTABCOINT = 41101");
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Erro ao inicializar profile Meldaria"));
	}
}
