package br.com.meldaria.modelcore.comercial.serasa.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalHttps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * J303 (and J108's query, which it drives): the credit query of the company 11222333000181 goes, as the job's fixed
 * configuration builds it, to the bureau's homologation host (parameter mge.url.request.serasa.homologacao, here an
 * HTTPS bureau on this machine); the bureau's fixed-width answer refusing the account comes back as the job's error.
 */
public class SerasaServiceTestMainTest extends JobTestCase {

	private final List<String> pedidos = new ArrayList<>();

	@Test
	public void theBureauRefusalOfTheAccountIsTheJobsError() throws Exception {
		HttpsServer bureau = LocalHttps.create();
		bureau.createContext("/Homologa/consultahttps", this::answer);
		bureau.start();
		sql(config("configuracao.serasa.sup", "{\"homologacao\":\"S\",\"usuario\":\"GERAL\",\"senha\":\"SENHAGERAL\"}"),
				config("configuracao.serasa.job", "{\"usuario\":\"JOB303\",\"senha\":\"SENHA303\",\"relato\":{\"recCredito\":\"S\"}}"),
				"UPDATE TSIPAR SET TEXTO = 'localhost:" + bureau.getAddress().getPort() + "' WHERE CHAVE = 'mge.url.request.serasa.homologacao' AND CODUSU = 0");
		try {
			SerasaServiceTest.main(new String[0]);
			fail("the bureau refuses the account");
		} catch (Exception e) {
			StringBuilder causas = new StringBuilder();
			for (Throwable t = e; t != null; t = t.getCause()) {
				causas.append(t.getMessage()).append('\n');
			}
			assertTrue(causas.toString(), causas.toString().contains("USUARIO JOB303 NAO AUTORIZADO"));
		} finally {
			bureau.stop(0);
			sql("DELETE FROM TSICFG WHERE CHAVE IN ('configuracao.serasa.sup', 'configuracao.serasa.job')",
					"UPDATE TSIPAR SET TEXTO = NULL WHERE CHAVE = 'mge.url.request.serasa.homologacao' AND CODUSU = 0");
		}
		assertEquals(1, pedidos.size());
		String pedido = pedidos.get(0);
		assertEquals("JOB303  SENHA303        IP20RELA", pedido.substring(0, 32));
		assertEquals("011222333", pedido.substring(42, 51));
	}

	private static String config(String chave, String json) {
		return "MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('" + chave + "', 'T', 0, '<config>"
				+ Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.ISO_8859_1)) + "</config>')";
	}

	/** The bureau's part: the query comes as the form field p; an account it does not know is refused in the answer's header. */
	private void answer(HttpExchange troca) throws java.io.IOException {
		String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String pedido = URLDecoder.decode(corpo.substring(corpo.indexOf("p=") + 2), "UTF-8");
		pedidos.add(pedido);
		String usuario = pedido.substring(0, 8).trim();
		String resposta = String.format("%-8s", usuario) + "IP20" + String.format("%-67s", "ERRO USUARIO " + usuario + " NAO AUTORIZADO") + "#";
		byte[] bytes = resposta.getBytes(StandardCharsets.ISO_8859_1);
		troca.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
