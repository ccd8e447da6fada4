package br.com.meldaria.modelcore.pesquisainteligente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.facades.PesquisaInteligenteScheduleAction;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * J191 (here for an entity of the test's own, whose fields have no dictionary rows: field metadata read from the
 * dictionary ends at the application profile's hidden query): the search server named by the active configuration (TSIPSQ: URI and PORTA, here a server on this machine)
 * has each configured entity's index dropped and built again from the entity's rows; the instance keeps the count of
 * rows sent, and the changes queued for it are dropped.
 */
public class PesquisaInteligenteScheduleActionTest extends JobTestCase {

	/** The indices of the search server on this machine: name, then document id and source. */
	private final Map<String, Map<String, String>> indices = new ConcurrentHashMap<>();

	@Test
	public void rebuildsTheIndexOfEachInstanceOnTheConfiguredServer() throws Exception {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", this::answer);
		servidor.start();
		sql("CREATE TABLE IF NOT EXISTS TSIBUSCA19101 (CODDOC NUMBER(10) PRIMARY KEY, DESCRICAO VARCHAR2(40), ATIVO CHAR(1))",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB) VALUES (19101, 'DocumentoBusca', 'TSIBUSCA19101')",
				"INSERT INTO TSIBUSCA19101 (CODDOC, DESCRICAO, ATIVO) VALUES (19101, 'BUSCA 19101', 'S')",
				"INSERT INTO TSIPSQ (CODCFG, URI, PORTA, ATIVO, CRON, STATUS) VALUES (19101, 'http://localhost', "
						+ servidor.getAddress().getPort() + ", 'S', '0 * * ? * *', 'A')",
				"INSERT INTO TSIIPQ (CODINST, CODCFG, INSTANCIA, TABELA, STATUS) VALUES (19101, 19101, 'DocumentoBusca', 'TSIBUSCA19101', 'A')",
				"INSERT INTO TSIPSQFILA (NUFILA, NOMEINSTANCIA, CHAVE, TIPO, CONTROLE) VALUES (19101, 'DocumentoBusca', '19101', 'I', '0')");
		// the partner's index as the previous build left it, with a row that is gone since
		String indice = "snk_" + PesquisaInteligenteUtils.getBaseRegisterInfo() + "_" + PesquisaInteligenteUtils.getUIDPesquisaInteligente() + "_documentobusca";
		Map<String, String> anterior = new TreeMap<>();
		anterior.put("19199", "{\"CODDOC\":19199}");
		indices.put(indice, anterior);
		try {
			ApplicationServer.runScheduledAction(PesquisaInteligenteScheduleAction.class.getName(), "J191");
			long limite = System.currentTimeMillis() + 20000;
			while (value("SELECT QTDLINHASPROC FROM TSIIPQ WHERE CODINST = 19101") == null && System.currentTimeMillis() < limite) {
				Thread.sleep(100);
			}
			assertEquals(String.valueOf(value("SELECT STACKTRACE FROM TSIIPQ WHERE CODINST = 19101")), "A",
					value("SELECT STATUS FROM TSIIPQ WHERE CODINST = 19101"));
			assertEquals(((Number) value("SELECT COUNT(*) FROM TSIBUSCA19101")).longValue(),
					((Number) value("SELECT QTDLINHASPROC FROM TSIIPQ WHERE CODINST = 19101")).longValue());
			assertEquals(0L, value("SELECT COUNT(*) FROM TSIPSQFILA WHERE NUFILA = 19101"));
			assertTrue(indices.toString(), indices.containsKey(indice) && indices.get(indice) != anterior);
			assertTrue(indices.toString(), !indices.get(indice).isEmpty() && !indices.get(indice).containsKey("19199"));
		} finally {
			servidor.stop(0);
			sql("DELETE FROM TSIIPQ WHERE CODCFG = 19101", "DELETE FROM TSIPSQ WHERE CODCFG = 19101", "DELETE FROM TDDINS WHERE NUINSTANCIA = 19101", "DROP TABLE TSIBUSCA19101");
		}
	}

	/** The search server's part: index listing, index creation and removal, mappings, bulk creation and search. */
	private void answer(HttpExchange troca) throws java.io.IOException {
		String metodo = troca.getRequestMethod();
		String caminho = troca.getRequestURI().getPath();
		String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] partes = caminho.substring(1).split("/");
		int status = 200;
		String resposta = "{\"acknowledged\":true}";
		if (caminho.startsWith("/_cat/indices/")) {
			status = indices.containsKey(partes[2]) ? 200 : 404;
			resposta = "[]";
		} else if (caminho.equals("/_bulk")) {
			String[] linhas = corpo.split("\n");
			for (int i = 0; i + 1 < linhas.length; i += 2) {
				JsonObject acao = JsonParser.parseString(linhas[i]).getAsJsonObject().getAsJsonObject("create");
				indices.computeIfAbsent(acao.get("_index").getAsString(), k -> new TreeMap<>()).put(acao.get("_id").getAsString(), linhas[i + 1]);
			}
			resposta = "{\"errors\":false}";
		} else if (partes.length == 1 && "DELETE".equals(metodo)) {
			if (indices.remove(partes[0]) == null) {
				status = 404;
				resposta = "{\"error\":{\"type\":\"index_not_found_exception\"},\"status\":404}";
			}
		} else if (partes.length == 1 && "PUT".equals(metodo)) {
			indices.put(partes[0], new TreeMap<>());
		} else if (partes.length == 2 && "_search".equals(partes[1])) {
			JsonArray hits = new JsonArray();
			for (Map.Entry<String, String> documento : indices.getOrDefault(partes[0], new TreeMap<>()).entrySet()) {
				JsonObject hit = new JsonObject();
				hit.addProperty("_id", documento.getKey());
				hit.add("_source", JsonParser.parseString(documento.getValue()));
				hits.add(hit);
			}
			resposta = "{\"hits\":{\"hits\":" + hits + "}}";
		}
		byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().add("Content-Type", "application/json");
		troca.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
